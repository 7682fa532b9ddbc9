// Runs the injected bridge script against a stand-in window that records what it is asked.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const vm = require('node:vm');

const script = fs.readFileSync(__dirname + '/../../main/res/raw/foreground_audio_bridge.js', 'utf8');

function page(token, withPlugin = true) {
    const calls = { listeners: {}, tokens: [], events: [] };
    const window = {
        localStorage: { getItem: (key) => (key === 'yardwave_session_token' ? token : null) },
        dispatchEvent: (event) => calls.events.push(event),
    };
    if (withPlugin) {
        window.Capacitor = { Plugins: { YardwaveAudio: {
            addListener: (name, fn) => { calls.listeners[name] = fn; },
            setAuthToken: (options) => calls.tokens.push(options),
        } } };
    }
    const context = vm.createContext({ window, CustomEvent });
    return { calls, run: () => vm.runInContext(script, context) };
}

test('hands the plugin events to the page and the session token to the plugin, once a page', () => {
    const { calls, run } = page('tok-1');
    run();
    run();
    assert.deepStrictEqual(Object.keys(calls.listeners).sort(),
        ['playbackError', 'playbackState', 'position', 'trackChanged']);
    assert.deepEqual(calls.tokens, [{ token: 'tok-1' }]);
    calls.listeners.position({ positionMs: 5 });
    assert.strictEqual(calls.events[0].type, 'yardwave:position');
    assert.deepStrictEqual(calls.events[0].detail, { positionMs: 5 });
});

test('does nothing without the plugin, and sends no token when the page has none', () => {
    assert.doesNotThrow(page('tok-1', false).run);
    const { calls, run } = page(null);
    run();
    assert.strictEqual(Object.keys(calls.listeners).length, 4);
    assert.strictEqual(calls.tokens.length, 0);
});
