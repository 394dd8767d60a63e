#!/usr/bin/env python3
"""Stand-in for the album's audio host: makes four short WAV tones (track1.wav .. track4.wav)
and serves them over HTTP on localhost. The app's track URLs (res/values/arrays.xml) point here.
Port: first argument, else $TRACK_SERVER_PORT, else 8765."""
import http.server, math, os, struct, sys, tempfile, wave

port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("TRACK_SERVER_PORT", "8765"))
root = tempfile.mkdtemp(prefix="album-")
for n, hz in enumerate((440, 494, 523, 587), start=1):
    with wave.open(os.path.join(root, "track%d.wav" % n), "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(8000)
        w.writeframes(b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * hz * i / 8000)))
                               for i in range(8000 * 2)))
handler = lambda *a, **k: http.server.SimpleHTTPRequestHandler(*a, directory=root, **k)
print("serving %s on http://localhost:%d/" % (sorted(os.listdir(root)), port), flush=True)
http.server.ThreadingHTTPServer(("localhost", port), handler).serve_forever()
