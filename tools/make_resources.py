#!/usr/bin/env python3
"""Source of the game's resource files: placeholder art, texts and tunes.

The original art and sounds are missing, so this script writes stand-ins in the
formats the game reads:

  lang.dat          texts (int count, then count x writeUTF strings)
  spr_s60.dat       sprite table read by Sprite.loadSpriteTable
  sNN.png           88 sprite sheets, one flat opaque colour each (palette PNGs)
  a.png, menulogo.png, gameover.png
                    raw direct-pixel images (short w, short h, ARGB4444 shorts)
  t0.mid, t1.mid    menu and in-game tunes (Standard MIDI, format 0)
  theme.ott         Nokia Smart Messaging ringing tone (used without MMAPI)

Run from the project root (standard library only):

    python3 tools/make_resources.py

Output goes to src/main/resources/. Edit this script, not the generated files.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def utf(s):
    """Java DataOutputStream.writeUTF: 2-byte length + modified UTF-8."""
    b = bytearray()
    for ch in s:
        c = ord(ch)
        if 0 < c < 0x80:
            b.append(c)
        elif c < 0x800:
            b += bytes((0xC0 | c >> 6, 0x80 | c & 0x3F))
        else:
            b += bytes((0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F))
    return struct.pack('>H', len(b)) + bytes(b)


# ---------------------------------------------------------------- lang.dat
TEXTS = {
    0: "New mission", 1: "Battle: hunt", 2: "Battle: capture the flag",
    3: "Battle: control points", 4: "Sound: on", 5: "Sound: off", 6: "Help",
    7: "Exit", 8: "Back", 9: "Select", 10: "Results", 11: "Score", 12: "Shots",
    13: "Hits", 14: "Kills", 15: "Game over", 16: "Level complete",
    17: "Continue", 18: "Captures", 19: "Team", 20: "Enemy", 21: "Lives",
    22: "Mission complete", 23: "Enter your name", 24: "Sending score...",
    25: "Your rank:", 26: "No high-score server", 27: "No answer from the server",
    28: "OK", 29: "Victory", 30: "Defeat",
    31: "Mission 1: cross the valley and clear the outpost.",
    32: "Mission 2: hold the bridge, then take down the helicopter.",
    33: "Mission 3: beat the rival and his partner.",
    34: "Mission 4: destroy the fortress and its war machine.",
    35: "Reinforcements are coming!", 36: "The area is clear. Move on.",
    37: "Ride the machine: press down to mount or dismount.", 38: "Deaths",
    130: "Loading...",
    134: "%F fire\n%J jump\n%Q jump left\n%W jump right\n%L left\n%D right\n"
         "%M mount / dismount\n%B special (when charged)\nAny key resumes a paused game.",
    230: "Paused - press any key",
    # key names: 233 = %F; 234..240 (other phones) / 243..249 (3650) = %M %J %Q %W %B %L %D
    233: "5", 234: "8", 235: "2", 236: "1", 237: "3", 238: "0", 239: "4", 240: "6",
    243: "3", 244: "1", 245: "0", 246: "9", 247: "#", 248: "2", 249: "*",
}


def lang():
    return struct.pack('>i', 256) + b''.join(utf(TEXTS.get(i, "")) for i in range(256))


# ---------------------------------------------------------------- sprites
# (sprite indices, frame width, frame height, frame count); count 0 = raw image of w x h
SPEC = [
    ((0,), 5, 7, 11), ((1,), 12, 12, 1), ((2,), 30, 24, 1), (range(3, 9), 16, 208, 1),
    ((9,), 24, 26, 4), ((10,), 30, 12, 3), ((11,), 29, 30, 3), ((12,), 23, 20, 16),
    ((13,), 38, 41, 6), ((14,), 16, 16, 8), ((15, 16, 17), 13, 4, 4), ((18,), 8, 8, 1),
    ((19,), 8, 8, 4), ((20,), 24, 24, 4), ((21,), 8, 8, 1), ((22,), 8, 8, 4),
    ((23,), 8, 8, 1), ((24,), 24, 24, 6), ((25,), 6, 6, 4), ((26,), 8, 8, 4),
    ((27,), 16, 16, 6), ((28,), 16, 16, 8), ((29,), 20, 16, 8), ((30,), 16, 20, 4),
    ((31, 32), 20, 20, 12), ((33,), 24, 24, 4), ((34,), 8, 8, 4), ((35,), 8, 8, 2),
    ((36,), 12, 8, 12), (range(37, 52), 10, 10, 16), ((52,), 60, 7, 1),
    ((53,), 22, 22, 8), ((54,), 40, 20, 1), ((55,), 8, 4, 2), ((56,), 22, 22, 8),
    (range(57, 61), 16, 16, 1), ((61,), 176, 208, 0), ((62,), 23, 35, 16),
    ((63,), 32, 24, 8), ((64,), 32, 13, 4), ((65,), 16, 16, 1), ((66,), 12, 12, 10),
    ((67,), 80, 20, 1), ((68, 76), 6, 6, 4), ((69,), 8, 8, 4), ((70,), 24, 28, 12),
    ((71,), 24, 20, 3), ((72,), 8, 8, 8), ((73, 74, 75), 16, 16, 1), ((77,), 8, 6, 4),
    ((78,), 3, 3, 2), ((79,), 120, 40, 0), ((80,), 26, 24, 4),
    (range(81, 85), 176, 16, 1), ((85,), 120, 30, 0), ((86,), 1, 7, 1), ((87,), 8, 8, 1),
]
COLUMNS = {12: 8, 62: 8}                 # 8 x 2 sheets; all others are one row
RAW = {61: 'a.png', 79: 'menulogo.png', 85: 'gameover.png'}
PLAYER_RGB = (0, 88, 38)                 # recoloured to team colours by Sprite.loadSpriteSheet


def sprite_table():
    """index -> (file name, frameW, frameH, frames, sheet width, sheet height)."""
    table = {}
    for ids, w, h, n in SPEC:
        for i in ids:
            if n == 0:
                table[i] = (RAW[i], 0, 0, 1, w, h)
                continue
            cols = COLUMNS.get(i, n)
            rows = -(-n // cols)
            fw, fh = (w, h) if n > 1 else (0, 0)
            table[i] = ('s%02d.png' % i, fw, fh, cols * rows, w * cols, h * rows)
    assert sorted(table) == list(range(88))
    return table


def colour(i):
    """A distinct, fairly saturated colour per sprite index."""
    if i == 12:
        return PLAYER_RGB
    h, v = (i * 37) % 88 / 88.0 * 6, 1.0 if i % 2 else 0.7
    k = int(h)
    f = h - k
    lo, mid_dn, mid_up = 0.25 * v, v * (1 - 0.75 * f), v * (0.25 + 0.75 * f)
    r, g, b = [(v, mid_up, lo), (mid_dn, v, lo), (lo, v, mid_up),
               (lo, mid_dn, v), (mid_up, lo, v), (v, lo, mid_dn)][k]
    return tuple(int(round(x * 255)) for x in (r, g, b))


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)


def png(w, h, rgb):
    """8-bit palette PNG (colour type 3), one palette entry, every pixel index 0."""
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(rgb)) + chunk(b'IDAT', zlib.compress(b'\0' * ((w + 1) * h), 9))
            + chunk(b'IEND', b''))


def raw_image(w, h, rgb):
    """Direct-pixel image: short w, short h, w*h ARGB4444 shorts (opaque)."""
    px = 0xF000 | (rgb[0] >> 4) << 8 | (rgb[1] >> 4) << 4 | rgb[2] >> 4
    return struct.pack('>hh', w, h) + struct.pack('>H', px) * (w * h)


# ---------------------------------------------------------------- sounds
def vlq(n):
    out = [n & 0x7F]
    while n > 0x7F:
        n >>= 7
        out.insert(0, 0x80 | n & 0x7F)
    return bytes(out)


def midi(bpm, program, notes, division=96):
    """Format-0 Standard MIDI file; notes = [(key or None for rest, ticks)]."""
    trk = b'\0\xFF\x51\x03' + struct.pack('>I', 60000000 // bpm)[1:] + b'\0' + bytes((0xC0, program))
    wait = 0
    for key, ticks in notes:
        if key is None:
            wait += ticks
            continue
        trk += vlq(wait) + bytes((0x90, key, 100)) + vlq(ticks) + bytes((0x80, key, 0))
        wait = 0
    trk += vlq(wait) + b'\xFF\x2F\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, division)
            + b'MTrk' + struct.pack('>I', len(trk)) + trk)


OTT_NOTES = 'p c c# d d# e f f# g g# a a# b'.split()


def ott(title, bpm_index, notes):
    """Nokia Smart Messaging ringing tone; notes = [(name, duration 0..5 = 1/1..1/32)]."""
    ins = ['010' + '01',                    # scale 2 (a = 880 Hz)
           '011' + '00',                    # style: natural
           '100' + format(bpm_index, '05b'),  # tempo index (14 = 125 bpm)
           '101' + format(12, '04b')]       # volume
    ins += ['001' + format(OTT_NOTES.index(n), '04b') + format(d, '03b') + '00' for n, d in notes]
    bits = ('00000010'                      # command length: 2 commands
            + '0100101' + '0'               # ringing tone programming + filler
            + '0011101'                     # sound
            + '001'                         # basic song
            + format(len(title), '04b') + ''.join(format(ord(c), '08b') for c in title)
            + '00000001'                    # song sequence length: 1 pattern
            + '000' + '00' + '0000'         # pattern header, pattern A, no loop
            + format(len(ins), '08b') + ''.join(ins))
    bits += '0' * (-len(bits) % 8) + '00000000'   # filler + command end
    return bytes(int(bits[i:i + 8], 2) for i in range(0, len(bits), 8))


# ---------------------------------------------------------------- main
def main():
    os.makedirs(OUT, exist_ok=True)
    files = {'lang.dat': lang()}
    table = sprite_table()
    spr = bytearray([88])
    for i in range(88):
        name, fw, fh, n, w, h = table[i]
        spr += utf(name) + bytes((fw, fh, 0))     # extraCount 0: no extra-frame records
        files[name] = raw_image(w, h, colour(i)) if i in RAW else png(w, h, colour(i))
    files['spr_s60.dat'] = bytes(spr)
    assert len({colour(i) for i in range(88)}) == 88
    q, e, h = 48, 96, 192
    files['t0.mid'] = midi(100, 0, [(60, e), (64, e), (67, e), (72, h), (None, e),
                                    (67, e), (64, e), (65, e), (62, e), (60, h)])
    files['t1.mid'] = midi(140, 29, [(57, q), (57, q), (60, q), (62, q), (64, e), (62, e),
                                     (57, q), (57, q), (55, q), (57, q), (60, h)])
    files['theme.ott'] = ott('Theme', 14, [('c', 3), ('e', 3), ('g', 3), ('c', 2), ('p', 3),
                                           ('g', 3), ('e', 3), ('f', 3), ('d', 3), ('c', 1)])
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    print('wrote %d files to %s' % (len(files), os.path.normpath(OUT)))


if __name__ == '__main__':
    main()
