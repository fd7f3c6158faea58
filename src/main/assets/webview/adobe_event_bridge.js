(function () {
  if (window._adobedpsEventBridge) { return; }
  window._adobedpsEventBridge = true;
  /* The page consumed the event when it prevented the default or it hit a control or a link. */
  function consumed(e) {
    if (e.defaultPrevented) { return true; }
    for (var n = e.target; n && n.nodeType === 1; n = n.parentNode) {
      if (/^(A|BUTTON|INPUT|SELECT|TEXTAREA|LABEL|VIDEO|AUDIO)$/.test(n.nodeName) || n.onclick) { return true; }
    }
    return false;
  }
  function send(e) {
    _adobedps_native.jsEvent(e.type, Math.round(e.clientX), Math.round(e.clientY), consumed(e));
  }
  window.addEventListener('mousedown', send, false);
  window.addEventListener('mouseup', send, false);
})();
