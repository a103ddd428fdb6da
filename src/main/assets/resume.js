// Injected by Sports after START_TIME (saved seconds) and EXPECTED_LENGTH (the episode's length in
// seconds) are replaced. window.styloProgress() returns -1 while there is no video, -2 once right
// after seeking to the saved start, 0 near the end, and else the whole seconds played.
(() => {
  const start = START_TIME, expected = EXPECTED_LENGTH;
  let resumed = !(start > 0);
  window.styloProgress = () => {
    const video = document.querySelector('video');
    if (!video) return -1;
    if (!resumed) {
      if (video.readyState < 1) return -1;
      video.currentTime = start;
      resumed = true;
      return -2;
    }
    const length = isFinite(video.duration) ? video.duration : expected;
    if (length > 0 && length - video.currentTime < 15) return 0;
    return Math.floor(video.currentTime);
  };
})();
