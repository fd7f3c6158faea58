(function () {
  if (window._adobedpsNewWindows) { return; }
  window._adobedpsNewWindows = true;
  /* New windows, and navto:/goto: links the web view can not load, go to the viewer. */
  window.open = function (url) {
    var a = document.createElement('a');
    a.href = url;
    _adobedps_native.openInNewWindow(a.href);
    return null;
  };
  document.addEventListener('click', function (e) {
    for (var n = e.target; n && n.nodeType === 1; n = n.parentNode) {
      if (n.nodeName === 'A' && n.href && (n.target === '_blank' || /^(navto|goto):/i.test(n.href))) {
        e.preventDefault();
        _adobedps_native.openInNewWindow(n.href);
        return;
      }
    }
  }, true);
})();
