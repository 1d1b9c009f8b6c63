#!/usr/bin/env python3
"""Writes the game's run-time data into src/main/resources/ (placeholders, deterministic).

Files: /index + /df0_0 (packed entries 0..80, levels 77..80), /hdr + /t_en, /t_de (texts), /moregames.
Run: python3 tools/gendata.py
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def le16(v): return struct.pack("<H", v)
def be16(v): return struct.pack(">H", v)


# ---- PNG: indexed, 1 bit, one palette colour, every pixel index 0 ----

def chunk(tag, data):
    return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data))


def png(w, h, rgb):
    raw = (b"\0" + bytes((w + 7) // 8)) * h          # filter 0 + one row of index-0 pixels
    z = b"\x78\x01"                                   # zlib stream of stored deflate blocks
    for i in range(0, len(raw), 65535):
        part = raw[i:i + 65535]
        z += bytes([i + 65535 >= len(raw)]) + struct.pack("<HH", len(part), 0xFFFF ^ len(part)) + part
    z += struct.pack(">I", zlib.adler32(raw))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 1, 3, 0, 0, 0))
            + chunk(b"PLTE", bytes(rgb)) + chunk(b"IDAT", z) + chunk(b"IEND", b""))


# ---- Fonts (entries 5 and 10): codes 0..127, one 5x8 block each, space blank ----

GW, GH, ADV, ASC, DESC = 5, 8, 6, 8, 2


def font():
    recs = [bytes([ADV, 0]) if c == 32 else bytes([ADV, 1, 0, 0, 0, 0, GW, GH]) for c in range(128)]
    offs, pos = [], 0
    for r in recs:
        offs.append(pos)
        pos += len(r)
    parts = sum(r[1] for r in recs)
    # flags, pen +x, lines down, line add, ascent, descent, missing-glyph advance, base advance
    return (bytes([0, 1, 2, 0, ASC, DESC, ADV, 0]) + be16(128) + be16(parts)
            + b"".join(be16(c) for c in range(128)) + b"".join(be16(o) for o in offs) + b"".join(recs))


WHITE = (255, 255, 255)
SHEET = png(GW, GH, WHITE)


def plte(rgb):  # a whole PLTE chunk, same size as the sheet's (overlays 7..9)
    return chunk(b"PLTE", bytes(rgb))


# ---- TileGraphic (entries 14+2k header, 15+2k image or pixels), all LE ----

def tileset(fmt, tiles, rows):
    """tiles: (srcX, srcY, w, h); rows: lists of tile ids, each drawn at (0,0).
    Always 320 rows (the custom-match icons use rows up to 311) and 256 groups of one (blank)
    tile, so any row id 0..319 and group id 0..255 is valid."""
    b = bytes([fmt]) + le16(len(tiles))
    if fmt == 0:
        b += b"".join(le16(t[0]) for t in tiles) + b"".join(le16(t[1]) for t in tiles)
    b += bytes(t[2] for t in tiles) + bytes(t[3] for t in tiles)
    rows = rows + [[]] * (320 - len(rows))
    ents = [i for r in rows for i in r]
    b += le16(320) + bytes(len(r) for r in rows)
    b += le16(len(ents)) + bytes(4 * len(ents)) + bytes(ents) + bytes(len(ents))
    b += le16(256) + bytes([1] * 256)
    b += le16(256) + bytes(5 * 256)
    return b


def rgb565(r, g, b):
    return (r >> 3) << 11 | (g >> 2) << 5 | b >> 3


def terrain():  # 4 tiles of 48x48, RLE mode 50, RGB565 palette of one colour
    tile = b"\xff\x00" * 18                           # 18 runs of 128 pixels = 2304
    return bytes([50, 5, 1, 1]) + le16(rgb565(128, 96, 48)) + le16(len(tile)) * 4 + tile * 4


BLANK = png(1, 1, (0, 0, 0))
kinds = []
for k in range(26):
    if k < 16:                                        # UI and unit sprites: nothing drawn
        kinds += [tileset(0, [], []), BLANK]
    elif k < 21:                                      # foreground terrain 16..20
        kinds += [tileset(1, [(0, 0, 48, 48)] * 4, [[0], [1], [2], [3]]), terrain()]
    else:                                             # background 21..25: row 0 spans 192x96
        kinds += [tileset(0, [(0, 0, 192, 96)], [[0]]), png(192, 96, (64, 96, 128))]

# ---- Sounds 66..75: the shortest MIDI file (format 0, one empty track) ----

MIDI = bytes.fromhex("4d546864000000060000000100604d54726b0000000400ff2f00")


# ---- Stage table (entry 76): 24 rows = tier*6 + stage-1 ----

def stages():
    b = b""
    for tier in range(4):
        for stage in range(6):
            q = 30 + 20 * tier                        # same quality as the quick match tier
            # rewards (cols 3..6): 2 of item 5..10 (by stage) and 3 of item 16+tier, items the load keeps
            cols = [0, 100, -1, 5 + stage, 2, 16 + tier, 3, 4, 4, 0, tier] + [tier, 100, 100, q, q]
            b += b"\0" + b"\0\0" + struct.pack("16b", *cols)  # skipped byte, skipField (2), cols
    return b


# ---- Packed entries ----

entries = [b""] * 81
entries[0:3] = [BLANK] * 3                            # splash images
entries[3] = b"".join(struct.pack("<i", round(math.sin(math.radians(i)) * 65536)) for i in range(91))
entries[5], entries[6] = font(), SHEET
entries[7:10] = [plte((255, 255, 0)), plte((0, 255, 255)), plte((192, 192, 192))]
entries[10], entries[11] = font(), SHEET
entries[14:66] = kinds
entries[66:76] = [MIDI] * 10
entries[76] = stages()


# ---- Packed levels: slot s = path points (77+2s) and events/sprites (78+2s), all LE ----

def path(points):  # one block: count, then x, y in base-area pixels (B-spline control points)
    return le16(len(points)) + b"".join(struct.pack("<hh", x, y) for x, y in points)


# a hill over the 720x288 base area; the ends are repeated so the curve starts and ends on them
HILL = path([(45, 287)] * 3 + [(90, 200), (360, 180), (630, 200)] + [(675, 287)] * 4)


def unit(uid, x, y, team, human, health):  # sprite record of type 1, see Sprite.java
    return bytes([1]) + struct.pack("<hhhBBBBB", uid, x, y, team, human, health, 0, 0)


def trigger(op, eid, action, tail=b""):  # 60..65: id, active, action tag, one-shot, then the tail
    return bytes([op]) + struct.pack("<hBhB", eid, 1, action, 1) + tail


def message(eid, text):  # action 81 after no delay: shows text id as a label (issueCommand mode 0)
    return bytes([81]) + struct.pack("<hhhBBB", eid, 0, text, 0, 0, 0)


def ready(eid, uid):  # action 89 with cell -1: the unit's team loses its actions, the unit gets ready
    return bytes([89]) + struct.pack("<hhhb", eid, 0, uid, -1)


def grant(eid, uid, cell, count):  # action 93: the unit's team gets count uses of action cell
    return bytes([93]) + struct.pack("<hhhBB", eid, 0, uid, cell, count)


# tutorial (slot 0): at the start (62) a message, and unit 1 made ready with 3 uses of cell 0;
# once cell 0 is picked (63) another message, which leaves the unit idle, so its dismissal (65)
# readies the unit again; it ends when the CPU unit is beaten. Practice (slot 1): one unit that
# tries the weapons (all unlimited there), and a target.
entries[77] = entries[79] = HILL
entries[78] = (unit(1, 250, 120, 0, 1, 100) + unit(2, 420, 120, 1, 0, 20)
               + trigger(62, 10, 20) + message(20, 340) + trigger(62, 11, 21) + ready(21, 1)
               + trigger(62, 12, 22) + grant(22, 1, 0, 3) + trigger(63, 13, 23, bytes([0])) + message(23, 341)
               + trigger(65, 14, 24, le16(341)) + ready(24, 1) + trigger(65, 15, 25, le16(341)) + grant(25, 1, 0, 3))
entries[80] = unit(1, 250, 120, 0, 1, 100) + unit(2, 470, 120, 1, 0, 120)

# ---- Texts: locales "en" and "de", charset 1 (8-bit); group 0 in /hdr, groups 1..3 in /t_<code> ----

NAMES = {
    11: "Main menu", 13: "Play", 14: "Resume", 16: "Help", 17: "Campaign", 18: "Sound",
    19: "Volume", 21: "Achievements", 22: "About", 24: "Options", 25: "Exit?", 27: "Sound on?",
    28: "Quit match?", 29: "More games", 30: "Language", 32: "Restart", 34: "Quick match",
    35: "Custom match", 38: "On", 39: "Off", 43: "Loading", 45: "About|Version \\0|Line 3|Line 4|Line 5|Line 6",
    46: "Draw", 47: "\\0 wins", 48: "You win", 49: "You lose", 62: "Restart?", 66: "Reset data",
    67: "Wipe data?", 69: "New campaign", 71: "New campaign?", 113: "Player", 179: "T179 \\0",
    375: "Back", 376: "Select", 379: "Exit", 383: "No", 384: "Yes",
}
NAMES.update({88 + i: "Difficulty %d" % (i + 1) for i in range(4)})
NAMES.update({388 + i: "Stage %d" % (i + 1) for i in range(6)})
TEXTS = [NAMES.get(i, "T%d" % i).encode("ascii") for i in range(394)]
LOCALES = [("en", "English"), ("de", "Deutsch")]    # code, language name (text 2, read as UTF-16 by glyphInRange)
GROUPS = [(0, 3), (3, 128), (128, 256), (256, 394)]   # id ranges; group g is held in slot g


def table(strs, base=0):  # (count+1) BE offsets counted from base, then the string bytes
    offs, pos = [], base
    for s in strs:
        offs.append(pos)
        pos += len(s)
    return b"".join(be16(o) for o in offs + [pos]), b"".join(strs)


# Group 0 of every locale: its offsets, which run on through one shared byte block.
hdr = bytes([0, 0, 0, 0, 0]) + be16(3) + bytes([len(LOCALES), 3, 3])
block0 = b""
for code, name in LOCALES:
    offs0, block = table(TEXTS[0:2] + [name.encode("utf-16-be")], len(block0))
    hdr += code.encode("ascii").ljust(5, b"\0") + bytes([1, 0]) + offs0
    block0 += block
hdr += block0
texts = b""   # every locale's groups 1..3 are the same placeholder texts
for g, (a, z) in enumerate(GROUPS[1:], 1):
    offs, block = table(TEXTS[a:z])
    hdr += bytes([g]) + be16(z - a) + be16(len(block)) * len(LOCALES)
    texts += offs + block

# ---- Index: one df file, 4-byte offsets, no flag bits ----

df = b"".join(entries)
index = bytes([0]) + le16(1) + bytes([4, 0]) + le16(len(entries) - 1) + struct.pack("<II", len(df), 0)
index += le16(len(entries))
pos = 0
for e in entries:
    index += struct.pack("<I", pos)
    pos += len(e)

os.makedirs(OUT, exist_ok=True)
for name, data in [("index", index), ("df0_0", df), ("hdr", hdr), ("moregames", b"\0")] + [("t_" + c, texts) for c, n in LOCALES]:
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)
