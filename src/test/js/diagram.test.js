// The diagram page (src/main/assets/diagram/diagram.html) under jsdom, with a fake AndroidBridge.
const { test } = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM } = require('jsdom');

const html = fs.readFileSync(path.join(__dirname, '../../main/assets/diagram/diagram.html'), 'utf8');
const data = JSON.parse(fs.readFileSync(path.join(__dirname, '../../../stubs/server/data.json'), 'utf8'));
const boiler = data.users[0].buildings[0].connect[0].device[0].diagram[0];
const meta = [{ indexChannel: 1, decimalPlaced: 1 }, { indexChannel: 3, decimalPlaced: 0 }];

function page(bridgeMethods) {
  const calls = [];
  const bridge = {};
  for (const name of bridgeMethods) bridge[name] = (...args) => calls.push([name, ...args]);
  const dom = new JSDOM(html, { runScripts: 'dangerously', beforeParse(w) { w.AndroidBridge = bridge; } });
  return { w: dom.window, doc: dom.window.document, calls };
}

const all = ['onContentHeight', 'setChannel', 'requestSetChannel', 'fetchArc', 'openPopupDiagram', 'openUserDiagram',
  'openBuildingDiagram', 'openDeviceHub'];

test('draws every element kind, reports its height and shows values', () => {
  const { w, doc, calls } = page(all);
  w.showDiagrams([boiler], meta, true, 'ivan', { naturalSize: true, initialValues: { 1: '71.54', 5: '0', 900: '1', 901: '1' } });
  assert.strictEqual(doc.getElementById('empty').style.display, 'none');
  const svg = doc.querySelector('svg');
  for (const tag of ['line', 'rect', 'circle', 'polygon', 'text', 'g']) assert.ok(svg.querySelector(tag), tag);
  assert.ok(calls.some(c => c[0] === 'onContentHeight' && c[1] > 0));
  const counter = svg.querySelector('text[data-channel="1"]');
  assert.strictEqual(counter.textContent, '71.5');
  const led = svg.querySelectorAll('circle')[1];
  assert.strictEqual(led.getAttribute('fill'), '#2E7D32');

  w.applyChannelValues({ 1: '80', 900: '0', 901: '1' }, { instant: true });
  assert.strictEqual(counter.textContent, '80.0');
  assert.strictEqual(led.getAttribute('fill'), '#FB8C00');
  w.applyChannelValues({ 901: '0' });
  assert.strictEqual(led.getAttribute('fill'), '#E53935');
  assert.strictEqual(svg.querySelector('text[data-channel="5"]').textContent, 'Авто');
});

test('controls write only when allowed; navigation works with a partial bridge', () => {
  const click = (doc, text) => [...doc.querySelectorAll('g')].find(g => g.textContent === text).dispatchEvent(new doc.defaultView.MouseEvent('click'));
  const denied = page(all);
  denied.w.showDiagram(boiler, meta, false, 'ivan', { initialValues: {} });
  click(denied.doc, 'Пуск');
  denied.doc.querySelector('text[data-channel="3"]').dispatchEvent(new denied.w.MouseEvent('click'));
  assert.deepStrictEqual(denied.calls.filter(c => c[0] !== 'fetchArc'), []);

  const allowed = page(all);
  allowed.w.showDiagram(boiler, meta, true, 'ivan', { initialValues: { 3: '65', 5: '0' } });
  click(allowed.doc, 'Пуск');
  click(allowed.doc, 'Ручной режим');
  allowed.doc.querySelector('text[data-channel="3"]').dispatchEvent(new allowed.w.MouseEvent('click'));
  click(allowed.doc, 'Детали');
  assert.deepStrictEqual(allowed.calls.filter(c => c[0] !== 'fetchArc'),
    [['setChannel', 4, '1'], ['setChannel', 5, '1'], ['requestSetChannel', 3, '65'], ['openPopupDiagram', 31]]);

  // A device row's bridge has no openUserDiagram; the device button is labelled from deviceButtonInfo.
  const main = data.users[0].diagram[0];
  const partial = page(['setChannel', 'openPopupDiagram']);
  partial.w.deviceButtonInfo = { 101: { name: 'Теплосчётчик ТВ7' } };
  partial.w.showDiagrams([main], [], true, 'ivan', { naturalSize: true });
  click(partial.doc, 'Вторая');
  click(partial.doc, 'Теплосчётчик ТВ7');
  click(partial.doc, 'Панель');
  assert.deepStrictEqual(partial.calls, [['openPopupDiagram', 11]]);
});

test('a chart asks its archive and draws the answer; a failed answer draws nothing', () => {
  const { w, doc, calls } = page(all);
  w.showDiagram(boiler, meta, false, 'ivan', {});
  const ask = calls.find(c => c[0] === 'fetchArc');
  const request = JSON.parse(ask[1]);
  assert.deepStrictEqual(request.channels, [1, 2]);
  assert.strictEqual(request.to - request.from, 3600 * 1000);
  w.__onArcResult(ask[2], { success: false });
  assert.strictEqual(doc.querySelectorAll('polyline').length, 0);
  w.__onArcResult(ask[2], undefined);
  w.__onArcResult(ask[2], { success: true, series: [{ indexChannel: 1, points: [[1000, 70], [2000, 72]] }, { indexChannel: 2, points: [] }] });
  const line = doc.querySelectorAll('polyline');
  assert.strictEqual(line.length, 1);
  assert.strictEqual(line[0].getAttribute('points').split(' ').length, 2);

  calls.length = 0;
  w.refreshMobileCharts(false);
  assert.strictEqual(calls.filter(c => c[0] === 'fetchArc').length, 1);
});

test('no diagrams shows the empty note', () => {
  const { w, doc } = page(all);
  w.showDiagrams([], [], false, 'ivan', { naturalSize: true });
  assert.strictEqual(doc.getElementById('empty').style.display, 'block');
});
