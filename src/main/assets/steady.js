// Injected by Base.monitor once its live flag below is set: a playing video whose time stops
// advancing is started again, while one the viewer paused stays paused; in live mode a paused
// video is resumed too and kept at the live edge. A second injection does nothing.
(() => {
  if (window.styloSteady) return;
  window.styloSteady = true;
  const live = LIVE_MODE;
  let last = -1, still = 0;
  setInterval(() => {
    const video = [...document.querySelectorAll('video')].sort((a, b) => b.clientWidth - a.clientWidth)[0];
    if (!video || video.ended || document.hidden) return;
    still = video.currentTime === last && !video.paused ? still + 1 : 0;
    last = video.currentTime;
    if ((live && video.paused) || still >= 3) {
      still = 0;
      video.play().catch(() => {});
    }
    const end = video.seekable.length ? video.seekable.end(video.seekable.length - 1) : NaN;
    if (live && isFinite(end) && end - video.currentTime > 20) video.currentTime = end - 3;
  }, 2000);
})();
