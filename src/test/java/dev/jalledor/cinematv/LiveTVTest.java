package dev.jalledor.cinematv;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveTVTest {
    @Test
    public void opens() {
        LiveTV a = Robolectric.buildActivity(LiveTV.class).setup().get();
        assertNotNull(a.getWindow().getDecorView());
    }
}
