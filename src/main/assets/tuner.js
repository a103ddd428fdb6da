// Injected by Tuner on each channel page and by Sports on watch pages: makes the page's stream
// player fill the screen and start, and sets window.styloPlaying once a video really plays.
// It may be injected more than once into a page; the first injection keeps the only timer.
(() => {
  if (window.styloTuner) return;
  window.styloTuner = true;
  const fill = (el) => {
    el.style.cssText += ';position:fixed!important;inset:0!important;width:100vw!important;height:100vh!important;z-index:2147483647!important;background:#000!important;max-width:none!important;max-height:none!important';
  };
  const tick = () => {
    const video = [...document.querySelectorAll('video')].sort((a, b) => b.clientWidth - a.clientWidth)[0];
    const frame = [...document.querySelectorAll('iframe')].sort((a, b) => b.clientWidth - a.clientWidth)[0];
    const player = video || frame;
    if (!player) return;
    fill(player);
    document.documentElement.style.overflow = 'hidden';
    if (!video) return;
    video.muted = false;
    if (video.paused) video.play().catch(() => { video.muted = true; video.play().catch(() => {}); });
    if (!video.paused && video.currentTime > 0 && video.readyState > 2) window.styloPlaying = true;
  };
  tick();
  setInterval(tick, 500);
})();
