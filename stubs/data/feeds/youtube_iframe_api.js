// Stand-in for the YouTube IFrame player API, served by the local stub server: YT.Player over an
// HTML5 video that plays /feeds/<videoId>.mp4, with the API's calls, events and state numbers.
var YT = {PlayerState: {UNSTARTED: -1, ENDED: 0, PLAYING: 1, PAUSED: 2, BUFFERING: 3, CUED: 5}};
YT.Player = function (id, opts) {
  var v = document.createElement('video'), ev = opts.events || {}, self = this;
  v.style.width = '100%'; v.style.height = '100%'; v.setAttribute('playsinline', '');
  v.src = '/feeds/' + encodeURIComponent(opts.videoId) + '.mp4';
  document.getElementById(id).appendChild(v);
  function fire(name, data) { if (ev[name]) ev[name]({target: self, data: data}); }
  v.addEventListener('loadedmetadata', function () { fire('onReady'); });
  v.addEventListener('playing', function () { fire('onStateChange', 1); });
  v.addEventListener('pause', function () { if (!v.ended) fire('onStateChange', 2); });
  v.addEventListener('waiting', function () { fire('onStateChange', 3); });
  v.addEventListener('ended', function () { fire('onStateChange', 0); });
  v.addEventListener('error', function () { fire('onError', 5); });
  this.playVideo = function () { v.play(); };
  this.pauseVideo = function () { v.pause(); };
  this.stopVideo = function () { v.pause(); v.currentTime = 0; };
  this.seekTo = function (s) { v.currentTime = s; };
  this.getDuration = function () { return v.duration || 0; };
  this.getCurrentTime = function () { return v.currentTime; };
};
setTimeout(function () { if (window.onYouTubeIframeAPIReady) onYouTubeIframeAPIReady(); }, 0);
