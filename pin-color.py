#!/usr/bin/env python3
"""Gives the color type the id 0x01 that R.java holds (R.color.bg = 0x7f010000).

Debian's aapt always keeps type 0x01 for attr, which this app leaves empty, and public.xml
cannot move it. After public.xml pins the other types, this swaps the ids of attr and color in
the apk's resources.arsc: the type names, the type chunks and the references to colours.
Usage: pin-color.py app.apk
"""
import re, struct, sys, zipfile

def swap_types(d):
    d = bytearray(d)
    pkg = 12 + struct.unpack_from("<I", d, 16)[0]
    pool = pkg + struct.unpack_from("<I", d, pkg + 268)[0]
    count, _, flags, start = struct.unpack_from("<IIII", d, pool + 8)
    offsets = [pool + 28 + 4 * i for i in range(count)]
    names = []
    for o in offsets:  # UTF-8 pool: char count, byte count, bytes
        s = pool + start + struct.unpack_from("<I", d, o)[0]
        names.append(bytes(d[s + 2:s + 2 + d[s + 1]]).decode())
    assert flags & 0x100 and names[0] == "attr"
    color = names.index("color") + 1
    a, b = offsets[0], offsets[color - 1]
    d[a:a + 4], d[b:b + 4] = d[b:b + 4], d[a:a + 4]
    off, end = pkg + struct.unpack_from("<H", d, pkg + 2)[0], pkg + struct.unpack_from("<I", d, pkg + 4)[0]
    while off < end:
        kind, _, size = struct.unpack_from("<HHI", d, off)
        if kind in (0x0201, 0x0202):
            d[off + 8] = {1: color, color: 1}.get(d[off + 8], d[off + 8])
        off += size
    # A reference Res_value: size 8, res0 0, type 0x01, then the id, little-endian.
    return re.sub(rb"(\x08\x00\x00\x01..)" + re.escape(bytes([color, 0x7f])),
                  lambda m: m.group(1) + b"\x01\x7f", bytes(d), flags=re.S)

apk = sys.argv[1]
with zipfile.ZipFile(apk) as z:
    entries = [(i, z.read(i)) for i in z.infolist()]
entries = [(i, swap_types(d) if i.filename == "resources.arsc" else d) for i, d in entries]
with zipfile.ZipFile(apk, "w") as z:
    for info, data in entries:
        z.writestr(info, data)
