# Stand-in of the MiMo speech API (POST /v1/chat/completions, see shared/MIMO.md) on 127.0.0.1:
# speaks with espeak-ng, answers 24 kHz mono PCM16 (or WAV), streams SSE chunks. Usage: mimo_stub.py PORT
import audioop, base64, io, json, re, subprocess, sys, threading, wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

CJK = re.compile(r'[\u3400-\u9fff]')
OUT = threading.Lock()  # one whole line per request, even from parallel requests


def speak(text, zh):
    wav = subprocess.run(['espeak-ng', '-v', 'cmn' if zh else 'en', '--stdout', text],
                         capture_output=True, check=True).stdout
    return audioop.ratecv(wav[44:], 2, 1, 22050, 24000, None)[0]


class H(BaseHTTPRequestHandler):
    def send(self, code, obj, ctype='application/json'):
        body = obj if isinstance(obj, bytes) else json.dumps(obj).encode()
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def fail(self, code, msg):
        self.send(code, {'error': {'code': str(code), 'message': msg}})

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        if self.path != '/v1/chat/completions':
            return self.fail(404, 'not found')
        if not self.headers.get('api-key') and not self.headers.get('Authorization', '').startswith('Bearer '):
            return self.fail(401, 'Invalid API Key')
        try:
            req = json.loads(raw)
            msgs = {m['role']: m['content'] for m in req.get('messages', [])}
            audio = req.get('audio') or {}
            model = req['model']
        except Exception:
            return self.fail(400, 'bad request body')
        user, text, voice = msgs.get('user'), msgs.get('assistant'), audio.get('voice', '')
        if model == 'mimo-v2.5-tts':
            zh = bool(CJK.search(voice)) or voice == 'mimo_default'
        elif model == 'mimo-v2.5-tts-voicedesign':
            voice, zh = None, False
            if not text:
                text = ('这是我的声音：' if CJK.search(user or '') else 'This is my voice: ') + (user or '')
        elif model == 'mimo-v2.5-tts-voiceclone':
            m = re.fullmatch(r'data:[\w/.+-]+;base64,(.+)', voice or '', re.S)
            try:
                base64.b64decode(m.group(1), validate=True)
            except Exception:
                return self.fail(400, 'audio.voice must be a base64 data URL')
            voice, zh = 'clone', False
        else:
            return self.fail(400, 'unknown model ' + str(model))
        if not text:
            return self.fail(400, 'no assistant message')
        with OUT:
            print(json.dumps({'model': model, 'voice': voice, 'user': user, 'assistant': text}, ensure_ascii=False), flush=True)
        pcm = speak(text, zh or bool(CJK.search(text)))
        if req.get('stream'):
            self.send_response(200)
            self.send_header('Content-Type', 'text/event-stream')
            self.end_headers()
            for i in range(0, len(pcm), 9600):
                d = {'choices': [{'delta': {'audio': {'data': base64.b64encode(pcm[i:i + 9600]).decode()}}}]}
                self.wfile.write(b'data: ' + json.dumps(d).encode() + b'\n\n')
            return self.wfile.write(b'data: [DONE]\n\n')
        if audio.get('format') == 'wav':
            buf = io.BytesIO()
            with wave.open(buf, 'wb') as w:
                w.setnchannels(1); w.setsampwidth(2); w.setframerate(24000); w.writeframes(pcm)
            pcm = buf.getvalue()
        self.send(200, {'choices': [{'message': {'role': 'assistant', 'audio': {'data': base64.b64encode(pcm).decode()}}}]})

    def log_message(self, *a):
        pass


srv = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 0), H)
print('PORT', srv.server_port, flush=True)
srv.serve_forever()
