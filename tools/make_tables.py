#!/usr/bin/env python3
"""Source of src/main/resources/tables.dat, the AI and character tables that
Actor.readTables loads, in the order it reads them.

Run from the project root (standard library only):

    python3 tools/make_tables.py

Edit this script, not the generated file. All values are big-endian.
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'tables.dat')

# characterType c -> specialCarProperties[4c..4c+3]: max hp, walk speed, jump impulse, unused.
# One per head sheet (sprites 37..51).
CHARACTERS = [(100, 3500, 14000, 0), (120, 3200, 14000, 0), (80, 3800, 15000, 0)] + [(100, 3500, 14000, 0)] * 12

# Enemy vehicleType t = constructor type 3..9. groupTypes byte (2 = landing dust), then per
# stage 0..4: (weapon, speed px/tick, jump (types 0/1: ms per frame / 20), sameZoneOnly, rule set,
#              track range px, engage range px, chase ms, pause ms, hp).
# Weapons: 3 flamethrower, 7 rifle, 8-12 energy guns, 13 rockets, 15 grenades, 19 drop bomb.
TYPES = [
    (0, [(8, 1, 5, 0, 1, 200, 100, 1200, 1500, 40), (8, 1, 5, 0, 1, 200, 100, 1200, 1300, 50),     # 0 hover (31)
         (9, 2, 5, 0, 1, 220, 110, 1400, 1200, 60), (9, 2, 4, 0, 1, 220, 110, 1400, 1000, 70),
         (10, 2, 4, 0, 1, 240, 120, 1600, 900, 80)]),
    (0, [(9, 2, 4, 0, 1, 200, 100, 1200, 1500, 60), (10, 2, 4, 0, 1, 200, 110, 1200, 1300, 70),    # 1 hover (32)
         (10, 2, 4, 0, 1, 220, 110, 1400, 1200, 80), (11, 2, 4, 0, 1, 220, 120, 1400, 1000, 90),
         (12, 3, 4, 0, 1, 240, 120, 1600, 900, 100)]),
    (2, [(7, 1, 12, 0, 0, 200, 110, 1500, 1500, 50), (7, 2, 12, 0, 0, 220, 110, 1500, 1300, 60),   # 2 soldier (56)
         (7, 2, 12, 0, 0, 240, 120, 1500, 1100, 80), (7, 2, 12, 0, 0, 240, 120, 1800, 900, 100),
         (7, 3, 12, 0, 0, 260, 130, 1800, 700, 120)]),
    (2, [(15, 1, 11, 0, 0, 200, 70, 1500, 1800, 70), (15, 1, 11, 0, 0, 220, 70, 1500, 1600, 90),   # 3 grenadier (53)
         (15, 2, 11, 0, 0, 220, 70, 1500, 1400, 110), (13, 2, 11, 0, 0, 240, 110, 1500, 1400, 130),
         (13, 2, 11, 0, 0, 240, 110, 1800, 1200, 150)]),
    (2, [(13, 1, 10, 0, 2, 220, 120, 2000, 1500, 200), (13, 1, 10, 0, 2, 220, 120, 2000, 1400, 250),  # 4 heavy (70)
         (13, 1, 10, 0, 2, 240, 120, 2000, 1300, 300), (13, 2, 10, 0, 2, 240, 130, 2200, 1200, 350),
         (13, 2, 10, 0, 2, 260, 130, 2400, 1000, 400)]),
    (0, [(3, 0, 0, 0, 0, 150, 60, 2000, 1500, 80), (3, 0, 0, 0, 0, 150, 60, 2000, 1400, 100),      # 5 turret (80)
         (3, 0, 0, 0, 0, 160, 60, 2200, 1300, 120), (3, 0, 0, 0, 0, 160, 60, 2400, 1200, 140),
         (3, 0, 0, 0, 0, 170, 60, 2600, 1000, 160)]),
    (0, [(19, 0, 0, 0, 0, 250, 200, 3000, 1000, 40), (19, 0, 0, 0, 0, 250, 200, 3000, 900, 50),    # 6 drone (71)
         (19, 0, 0, 0, 0, 260, 200, 3200, 800, 60), (19, 0, 0, 0, 0, 260, 200, 3400, 700, 70),
         (19, 0, 0, 0, 0, 280, 200, 3600, 600, 80)]),
]

PALETTE = list(range(9))  # tilePalette: nothing reads it yet

# Conditions (Vehicle.computeRoadFlags): 1/2/3 velX <0 />0 =0, 4 hit a wall, 7/8 at the zone's
# left/right end, 9 hp < 30, 13 has a rival, 20/21 rival to the left/right, 25 rival in engage
# range, 28/29 facing left/right. Rule = (terms, (left, right, stay, jump, clear drifting)).
APPROACH = [
    ((13, 20, -25), (2, 0, 0, 0, 0)),      # walk toward the rival
    ((13, 21, -25), (0, 2, 0, 0, 0)),
    ((13, 25), (0, 0, 3, 0, 0)),           # in range: stop (and fire)
    ((13, 25, 20, 29), (4, 0, 0, 0, 0)),   #   but first turn to face it
    ((13, 25, 21, 28), (0, 4, 0, 0, 0)),
    ((2, 8), (0, 0, 0, 1, 0)),             # jump at the zone's end
    ((1, 7), (0, 0, 0, 1, 0)),
    ((13, 3, 4, -25), (0, 0, 0, 1, 0)),    # jump when a wall stops the walk
]
FLEE = [
    ((9, 13, 20), (0, 6, 0, 0, 1)),        # low hp: run away, hold fire
    ((9, 13, 21), (6, 0, 0, 0, 1)),
    ((9, 13, 3, 4), (0, 0, 0, 1, 0)),
]
RULE_SETS = [
    APPROACH + FLEE,                       # 0 soldiers
    [((13, 20), (2, 0, 0, 0, 0)),          # 1 hovering types 0/1: keep flying at the rival,
     ((13, 21), (0, 2, 0, 0, 0)),          #   firing while in range
     ((9, 13, 20), (0, 4, 0, 0, 1)),
     ((9, 13, 21), (4, 0, 0, 0, 1))],
    APPROACH,                              # 2 heavy walker: never flees
]


def build():
    out = bytearray(struct.pack('>b', len(CHARACTERS)))
    for c in CHARACTERS:
        out += struct.pack('>4h', *c)
    out += struct.pack('>b', len(TYPES))
    for kind, stages in TYPES:
        out += struct.pack('>b', kind)
        for w, speed, jump, same, rules, *shorts in stages:
            out += struct.pack('>3b5h2b', w, speed, jump, *shorts, same, rules)
    out += struct.pack('>b9b', len(RULE_SETS), *PALETTE)
    for rules in RULE_SETS:
        out += struct.pack('>b', len(rules))
        for terms, weights in rules:
            out += struct.pack('>b%db5B' % len(terms), len(terms), *terms, *weights)
    return bytes(out)


if __name__ == '__main__':
    data = build()
    with open(OUT, 'wb') as f:
        f.write(data)
    print('wrote %d bytes to %s' % (len(data), os.path.normpath(OUT)))
