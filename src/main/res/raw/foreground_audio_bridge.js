// Injected by MainActivity into every page once it has finished loading: hands the YardwaveAudio
// plugin's events to the page and the page's session token to the plugin.
(function () {
    var capacitor = window.Capacitor;
    var audio = capacitor && capacitor.Plugins && capacitor.Plugins.YardwaveAudio;
    // Each page load injects the script again; a page is wired only once.
    if (!audio || window.__yardwaveBridge) return;
    window.__yardwaveBridge = true;
    ['trackChanged', 'playbackState', 'playbackError', 'position'].forEach(function (name) {
        audio.addListener(name, function (data) {
            window.dispatchEvent(new CustomEvent('yardwave:' + name, { detail: data }));
        });
    });
    var token = window.localStorage.getItem('yardwave_session_token');
    if (token) audio.setAuthToken({ token: token });
})();
