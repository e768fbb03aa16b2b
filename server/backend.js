// The app's Parse backend: `node backend.js serve` runs parse-server on PostgreSQL at
// 127.0.0.1:1337; `node backend.js seed` waits for it and adds the extension files that are missing.
const { ParseServer } = require('parse-server');

const serverURL = 'http://127.0.0.1:1337/parse';
const appId = 'lehra';
const masterKey = 'lehra-local-master-key';
const LIST = 'ExtensionFileList', DATA = 'ExtensionFile';

// A second of a sine tone as 16-bit mono WAV: the audio files are made here, not fetched.
function wav(freq) {
  const rate = 8000, n = rate, buf = Buffer.alloc(44 + 2 * n);
  buf.write('RIFF', 0); buf.writeUInt32LE(36 + 2 * n, 4); buf.write('WAVEfmt ', 8);
  buf.writeUInt32LE(16, 16); buf.writeUInt16LE(1, 20); buf.writeUInt16LE(1, 22);
  buf.writeUInt32LE(rate, 24); buf.writeUInt32LE(2 * rate, 28); buf.writeUInt16LE(2, 32);
  buf.writeUInt16LE(16, 34); buf.write('data', 36); buf.writeUInt32LE(2 * n, 40);
  for (let i = 0; i < n; i++) buf.writeInt16LE(Math.round(8000 * Math.sin(2 * Math.PI * freq * i / rate)), 44 + 2 * i);
  return buf;
}

// lehra_<instrument>_<taal>_<raag>_<bpm>: SANTOOR (1), TEEN TAAL (0), KIRWANI (0) and DES (1), 90 bpm.
const files = { 'lehra_1_0_0_90.wav': 293.66, 'lehra_1_0_1_90.wav': 329.63, 'tanpura.wav': 146.83 };

async function call(method, path, body, type) {
  const res = await fetch(serverURL + path, {
    method,
    headers: { 'X-Parse-Application-Id': appId, 'X-Parse-Master-Key': masterKey, 'Content-Type': type || 'application/json' },
    body: body === undefined ? undefined : type ? body : JSON.stringify(body),
  });
  if (!res.ok) throw new Error(`${method} ${path}: ${res.status} ${await res.text()}`);
  return res.json();
}

async function seed() {
  for (let i = 0; ; i++) {
    try { await call('GET', '/health'); break; } catch (e) {
      if (i === 120) throw e;
      await new Promise(r => setTimeout(r, 500));
    }
  }
  // A record counts only while its file is still stored (the files live in this folder).
  const { results: records } = await call('GET', `/classes/${DATA}?limit=1000`);
  const ids = [];
  for (const [name, freq] of Object.entries(files)) {
    let record;
    for (const r of records)
      if (!record && r.audiodata && r.audiodata.name.endsWith(name) && (await fetch(r.audiodata.url)).ok) record = r;
    if (!record) {
      const file = await call('POST', `/files/${name}`, wav(freq), 'audio/wav');
      record = await call('POST', `/classes/${DATA}`, { audiodata: { __type: 'File', name: file.name } });
    }
    ids.push(record.objectId);
  }
  const list = (await call('GET', `/classes/${LIST}?limit=1`)).results[0];
  if (list && list.fileList.join() === ids.join()) return console.log('seeded already');
  await call(list ? 'PUT' : 'POST', `/classes/${LIST}` + (list ? '/' + list.objectId : ''), { fileList: ids });
  console.log('seeded', ids.length, 'files');
}

if (process.argv[2] === 'seed') {
  seed().catch(e => { console.error(e); process.exit(1); });
} else {
  ParseServer.startApp({
    appId, masterKey, serverURL,
    clientKey: 'lehra-client-key',
    databaseURI: 'postgres://lehra:lehra@127.0.0.1:5432/lehra',
    filesAdapter: { module: '@parse/fs-files-adapter' },
    mountPath: '/parse', port: 1337, host: '127.0.0.1',
  });
}
