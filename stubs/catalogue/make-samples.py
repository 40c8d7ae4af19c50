#!/usr/bin/env python3
# Writes the catalogue's sample files N.amr for the recognition-server stand-in (run once; the
# output is committed). Each file is the AMR-NB magic "#!AMR\n" followed by 12.2 kbit/s frames
# (one header byte 0x3C + 31 bytes, 50 frames a second, 1600 bytes a second). The frame bytes are
# not real speech: they come from SHA-256 of "N:frame", so every file differs from the first
# frame on and the output is the same on every run.
import hashlib, os

FRAMES = {1: 150, 2: 200, 3: 250, 4: 450}   # 3, 4, 5 and 9 seconds

here = os.path.dirname(os.path.abspath(__file__))
for n, count in FRAMES.items():
    data = bytearray(b"#!AMR\n")
    for i in range(count):
        data.append(0x3C)
        data += hashlib.sha256(("%d:%d" % (n, i)).encode()).digest()[:31]
    with open(os.path.join(here, "%d.amr" % n), "wb") as f:
        f.write(data)
    print("%d.amr %d bytes" % (n, len(data)))
