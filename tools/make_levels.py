#!/usr/bin/env python3
"""Source of the level files src/main/resources/l0.dat .. l4.dat (l0-l3 the four
missions, l4 the team-battle arena), read by the GameMenu constructor.

Run from the project root (standard library only):

    python3 tools/make_levels.py

It writes the five files, parses them back (every trigger record exactly as
Trigger(DataInputStream, type) reads it, up to EOF) and prints a summary.
Edit this script, not the generated files. All values are big-endian.

Art legend: the last line is row 0, rows above the art are empty, and a solid
margin column is added at both ends, so world column = art column + 1 and
x px = column * 16 (y px points up; a flat surface is 10 px above its cell).
  .  empty         #  earth under the surface     _  flat ground (also a wall top)
  /  rising slope, lower half (profile 1), or upper half (profile 3) when the
     tile down-left of it is a '/' too;  \\  the mirror (profiles 4 and 6)
  X  solid wall (block tile; the AI jumps it)    =  platform: each run is a zone
Tile kind k = frame k of sprite 14: 0 '#', 1 '_', 2 '/' low, 3 '/' high,
4 '\\' high, 5 '\\' low, 6 'X', 7 '='.
"""
import os
import struct
from itertools import groupby

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
ROWS = 12
KINDS = [(0, 0, 0), (1, 0, 0), (1, 0, 1), (1, 0, 3), (1, 0, 6), (1, 0, 4), (0, 1, 0), (1, 0, 0)]  # slope, block, level
PROFILE = {0: (10, 0), 1: (10, .5), 2: (-5, .5), 3: (2, .5), 4: (17.5, -.5), 5: (2.5, -.5), 6: (9.5, -.5)}  # px
LANE, ACCEL, RIVAL = 75, 200, 0           # px: helicopter hover y = 2 * LANE (Vehicle.driveAutomatically), boss y ACCEL - 94
PLAYER_X = 32                             # the player's left edge: its centre starts past the x-40 start line
FLYERS = (0, 1, 6, 7)                     # vehicle types that spawn 64 px above the surface
WAVE, CLEARED, TEXT, LOCK, END = 0, 12, 7, 3, 19   # sound ids (GameMenu.playSound: tone 60 + id)


def E(vtype, stage):                      # spawner param for enemies
    return 20 + vtype + 10 * stage


# Triggers: (name, op, args); a name lets scripts and action codes refer to the trigger's index.
#   line x2 target         x line that signals target       text id      script: mission text id
#   script actions [acts [sounds]]   a script; acts are action codes it runs first, sounds its sound ids
#   spawn x2 x what n acts [top]   spawner (x2 None: only signalled)      end x2   the level is won
#   crate x variant acts, pickup x item [top]: a spawner with its line 100 px before x
#   mount/patrol/spawnpt/base/cp x [top], timer x seconds period acts [top]: handler placements
# y is the ground surface at x, or with top=True the highest surface there (a platform).
LEVELS = [
    dict(art=[  # l0, mission 1: a valley
        r'..........................======................................=======...........................',
        r'............................................=======.......__......................................',
        r'.............../______\............._.....................XX................./________\...........',
        r'______________/########\____________X_____________________XX________________/##########\__________',
        r'##################################################################################################',
    ], trig=[
        (None, 'line', 40, 'brief'), ('brief', 'text', 31),
        (None, 'patrol', 200), (None, 'patrol', 760), (None, 'patrol', 1300),
        (None, 'mount', 300), (None, 'line', 240, 'ride'), ('ride', 'text', 37),
        (None, 'crate', 180, 0, [100]), (None, 'spawn', 360, 500, E(2, 0), 2, []),
        (None, 'pickup', 480, 5, True), (None, 'spawn', 480, 640, E(2, 0), 2, []),
        (None, 'spawn', 620, 780, E(3, 0), 2, ['reinf', 'wave2']), ('reinf', 'text', 35),
        ('wave2', 'spawn', None, 860, E(2, 1), 3, []), (None, 'crate', 700, 2, [105]),
        (None, 'spawn', 1000, 1150, E(2, 1), 3, []), (None, 'crate', 1090, 0, [100, 105]),
        (None, 'pickup', 1330, 1), (None, 'spawn', 1250, 1440, E(3, 1), 2, ['clear']),
        ('clear', 'script', [[10, 'clear.go', 36], [0, 3], [0, 5]]), ('clear.go', 'script', [[0, 1], [0, 4]]),
        (None, 'end', 1530)]),
    dict(art=[  # l1, mission 2: the broken bridge
        r'............................................................=======..........................=======........',
        r'............./______======..======______\................................................__.................',
        r'...........//######X..............X######\\............._............./______\...........XX.................',
        r'__________/########X______________X########\____________X____________/########\__________XX_________________',
        r'############################################################################################################',
    ], trig=[
        (None, 'line', 40, 'brief'), ('brief', 'text', 32),
        (None, 'patrol', 120), (None, 'patrol', 800), (None, 'patrol', 1350),
        (None, 'mount', 140), (None, 'crate', 280, 1, [105]),
        (None, 'spawn', 200, 420, E(0, 1), 2, []),
        (None, 'spawn', 330, 600, E(5, 1), 1, ['reinf', 'wave2']), ('reinf', 'text', 35),
        ('wave2', 'spawn', None, 760, E(2, 2), 3, []), (None, 'pickup', 500, 6, True),
        (None, 'spawn', 700, 1000, E(3, 1), 3, []), (None, 'crate', 950, 0, [102]),
        (None, 'spawn', 1100, 1290, E(1, 2), 2, []), (None, 'crate', 1300, 2, [105]),
        (None, 'spawn', 1400, 1560, E(2, 2), 3, ['clear']), ('clear', 'text', 36),
        (None, 'pickup', 1560, 7, True), (None, 'crate', 1200, 4, [105]),
        (None, 'spawn', 1450, 1600, E(7, 1), 1, [])]),
    dict(art=[  # l2, mission 3: hills and stepped platforms
        r'..........................................======............................................................',
        r'............................................................................................................',
        r'................=======...............======._..........======...../________\...............................',
        r'............_.........../____\...............X...................//##########\\........._...................',
        r'____________X__________/######\______________X__________________/##############\________X___________________',
        r'############################################################################################################',
    ], trig=[
        (None, 'line', 40, 'brief'), ('brief', 'text', 33),
        (None, 'patrol', 150), (None, 'patrol', 900), (None, 'patrol', 1500),
        (None, 'mount', 240), (None, 'crate', 160, 0, [105]),
        (None, 'spawn', 150, 330, E(6, 2), 2, []),
        (None, 'spawn', 400, 580, E(4, 2), 1, ['reinf', 'wave2']), ('reinf', 'text', 35),
        ('wave2', 'spawn', None, 820, E(6, 3), 3, []), (None, 'pickup', 660, 5, True),
        (None, 'spawn', 800, 960, E(2, 3), 3, []), (None, 'crate', 1150, 2, [103]),
        (None, 'spawn', 1150, 1320, E(4, 3), 2, ['clear']), ('clear', 'text', 36),
        (None, 'pickup', 1500, 8), (None, 'spawn', 1450, 1620, E(6, 3), 2, []),
        (None, 'partner', 1540), (None, 'crate', 1490, 0, [105]), (None, 'rival', 1700), ('arenaL', 'mark', 1440), ('arenaR', 'mark', 1744),
        ('rivalSpot', 'mark', 1640), ('playerSpot', 'mark', 1500), (None, 'line', 1460, 'meet'),
        ('meet', 'script', [[4, 'arenaL', 'arenaR'], [9, 0, 'rivalSpot', 2], [6, 'playerSpot', 5]]),
    ]),
    dict(art=[  # l3, mission 4: the fortress
        r'..............................=======......=======....................................................................',
        r'........................_...........................__....................=======...................======............',
        r'........................X................_..........XX................................................................',
        r'.............../________X________________X__________XX______________\......../__________\......._.....................',
        r'______________/######################################################\______/############\______X_____________________',
        r'######################################################################################################################',
    ], trig=[
        (None, 'line', 40, 'brief'), ('brief', 'text', 34),
        (None, 'patrol', 150), (None, 'patrol', 1000), (None, 'patrol', 1700),
        (None, 'mount', 300), (None, 'crate', 200, 1, [105]),
        (None, 'spawn', 250, 440, E(2, 3), 3, []), (None, 'spawn', 380, 540, E(3, 3), 2, [], True),
        (None, 'spawn', 560, 760, E(1, 3), 2, []),
        (None, 'spawn', 700, 960, E(5, 4), 1, ['reinf', 'wave2']), ('reinf', 'text', 35),
        ('wave2', 'spawn', None, 1050, E(4, 4), 1, []), (None, 'crate', 900, 2, [104]),
        (None, 'pickup', 760, 6, True), (None, 'spawn', 1100, 1300, E(6, 4), 2, []),
        (None, 'spawn', 1350, 1470, E(2, 4), 3, []), (None, 'crate', 1600, 0, [105]),
        (None, 'spawn', 1550, 1750, E(3, 4), 2, ['clear']), ('clear', 'text', 36),
        (None, 'pickup', 1660, 9, True), ('arenaL', 'mark', 1728), ('arenaR', 'mark', 1904),
        ('bossSpot', 'mark', 1860), (None, 'line', 1740, 'lock'),
        ('lock', 'script', [[4, 'arenaL', 'arenaR'], [5, 1, 'bossSpot', 10, 4], [0, 0]], [], [LOCK]),
        # the boss comes at the arena's right end, then the player's arena ends left of its arms
        ('fence', 'mark', 1830), (None, 'line', 1750, 'boss'), ('boss', 'script', [[4, 'arenaL', 'fence']], ['machine']),
        ('machine', 'spawn', None, 1800, E(8, 0), 1, [])]),
    dict(art=[  # l4, the arena (mirror-symmetric)
        r'...................======...........======...........======...................',
        r'..............................................................................',
        r'........../_____\............................................/_____\..........',
        r'_________/#######\__________________________________________/#######\_________',
        r'##############################################################################',
    ], trig=[
        (None, 'spawnpt', 40), (None, 'spawnpt', 232), (None, 'spawnpt', 1240), (None, 'spawnpt', 1048),
        (None, 'patrol', 232), (None, 'patrol', 368, True), (None, 'patrol', 640, True),
        (None, 'patrol', 912, True), (None, 'patrol', 1048),
        (None, 'base', 56), (None, 'base', 1224), (None, 'cp', 352), (None, 'cp', 640), (None, 'cp', 928),
        (None, 'timer', 368, 5, 25, [102], True), (None, 'timer', 912, 5, 25, [103], True),
        (None, 'timer', 640, 10, 30, [105], True), (None, 'timer', 640, 20, 45, [107])]),
]


class Level:
    def __init__(self, art):
        self.cols = len(art[0]) + 2
        assert all(len(line) == self.cols - 2 for line in art) and 80 <= self.cols <= 120
        at = lambda i, r: art[len(art) - 1 - r][i] if 0 <= i < len(art[0]) and 0 <= r < len(art) else '.'
        self.map = [[6] * ROWS] + [[-1] * ROWS for _ in range(self.cols - 2)] + [[6] * ROWS]
        for r in range(len(art)):
            for i in range(self.cols - 2):
                k = {'.': -1, '#': 0, '_': 1, 'X': 6, '=': 7}.get(at(i, r))
                if at(i, r) == '/':
                    k = 3 if at(i - 1, r - 1) == '/' else 2
                elif at(i, r) == '\\':
                    k = 4 if at(i + 1, r - 1) == '\\' else 5
                self.map[i + 1][r] = k
        self.ground = [max(r for r, k in enumerate(col) if k >= 0 and k != 7) for col in self.map]
        self.wall = [6 in col for col in self.map]
        self.seg, self.zones, c = [], [(0, self.cols, 1)], 0
        for w, run in groupby(self.wall):  # ground segments: runs of wall or of non-wall columns
            n = len(list(run))
            self.seg += [(c - 1, c + n - 1)] * n
            c += n
        for r in range(ROWS):             # zones 1..: runs of platform tiles, left to right
            c = 0
            for k, run in groupby(col[r] for col in self.map):
                n = len(list(run))
                if k == 7:
                    self.zones.append((c, n, r))
                c += n
        self.zones[1:] = sorted(self.zones[1:])
        for c in range(self.cols):
            assert all(k >= 0 and k != 7 for k in self.map[c][:self.ground[c] + 1]), c
            if 0 < c < self.cols - 2 and not self.wall[c] and not self.wall[c + 1]:
                assert abs(self.surface(c * 16 + 15) + .5 - self.surface(c * 16 + 16)) <= 1.5, 'step at %d' % c
        self.road = self.route()

    def surface(self, x, top=False):
        c = x // 16
        r = max(r for r, k in enumerate(self.map[c]) if k >= 0 and KINDS[k][0]) if top else self.ground[c]
        a, s = PROFILE[KINDS[self.map[c][r]][2]]
        return int(r * 16 + a + s * (x % 16))

    def route(self):                      # roadGrid[from][to] = (next zone, move kind), breadth-first
        Z, g = self.zones, self.ground
        edges = {i: {} for i in range(len(Z))}
        for p in range(1, len(Z)):
            a, n, r = Z[p]
            edges[p][0] = 0               # drop down to the ground
            if all(0 < r - g[c] <= 3 for c in range(a, a + n)):
                edges[0][p] = 4           # jump up from the ground
            for q in range(1, len(Z)):
                b, m, s = Z[q]
                if 1 <= s - r <= 3 and any(b < c < b + m - 1 for c in range(a, a + n)):
                    edges[p][q] = 4       # jump up onto q from p
                elif s <= r and any(b <= c < b + m for c in range(a - 3, a)):
                    edges[p][q] = 2       # q (not higher) is at most 3 columns off p's left end
                elif s <= r and any(b <= c < b + m for c in range(a + n, a + n + 3)):
                    edges[p][q] = 3       # the same off the right end
        grid = [[(i, 0)] * len(Z) for i in range(len(Z))]
        for src in range(len(Z)):
            first, todo = {src: None}, [src]
            for z in todo:
                for w, kind in edges[z].items():
                    if w not in first:
                        first[w] = first[z] or (w, kind)
                        todo.append(w)
            assert len(first) == len(Z), 'zone unreachable'
            grid[src] = [first[dst] if dst != src else (src, 0) for dst in range(len(Z))]
        return grid


def blist(codes):                         # Trigger.readBytes: count byte, then the bytes
    return struct.pack('>b%db' % len(codes), len(codes), *codes)


def t0(x, y, act, body, x2=None, sounds=(-1, -1)):   # a type-0 trigger: kind 2 (x line) if x2 is given, else kind 0
    head = struct.pack('>biiBbb', 0, x, y, (0 if x2 is None else 2) << 4 | act, *sounds)
    return head + (b'' if x2 is None else struct.pack('>i', x2)) + body


def encode(lv, mission, op, *a):
    top = a[-1] is True
    if op == 'crate':
        op, a = 'spawn', (a[0] - 100, a[0], a[1], 1, a[2])
    elif op == 'pickup':
        op, a = 'spawn', (a[0] - 100, a[0], 5 + a[1], 1, [])
    if op == 'line':
        return t0(a[0], lv.surface(a[0]), 3, struct.pack('>b', a[1]), a[0])
    if op == 'end':                       # oneShot, param (a << 4 | b) = 0: won
        return t0(a[0], lv.surface(a[0]), 1, struct.pack('>bb', 1, 0), a[0], (END, -1))
    if op == 'script':                    # a type-2 trigger: action codes, sounds, actions [id, params...] run last to first
        body = b''.join(struct.pack('>B%db' % (len(c) - 1), c[0] << 4 | len(c) - 1, *c[1:]) for c in a[0])
        acts, sounds = (a[1:] + ([], []))[:2]
        return struct.pack('>bb', 2, 0) + blist(acts) + blist(sounds) + struct.pack('>b', len(a[0])) + body
    if op == 'mark':                      # a position that scripts name (action type 2: nothing to do)
        return t0(a[0], lv.surface(a[0]), 2, struct.pack('>h', 0))
    if op == 'spawn':
        x2, x, what, n, acts = a[:5]
        xs = [x + 24 * i + 12 for i in range(n)]   # centres, 24 px apart
        assert all(0 < c // 16 < lv.cols - 1 and not lv.wall[c // 16] for c in xs), x
        ys = [lv.surface(c, top) for c in xs]
        assert what < 20 or (what - 20) % 10 != 5 or lv.surface(x, top) == lv.surface(x + 24, top), 'turret'
        y = max(ys) + (64 if what >= 20 and (what - 20) % 10 in FLYERS else 0)
        return t0(x, y, 0, struct.pack('>bh', what, n) + blist(acts), x2, (WAVE, CLEARED) if what >= 20 else (-1, -1))
    y = lv.surface(a[0], top)
    if op == 'timer':
        return t0(a[0], y, 4, struct.pack('>bbb', 3, a[1], a[2]) + blist(a[3]))
    body = {'patrol': (0,), 'mount': (1, 0, 1), 'base': (1, 0, 3), 'cp': (1, 0, 4), 'spawnpt': (2,),
            'partner': (1, 0, 5), 'rival': (1, 0, 6)}[op]
    return t0(a[0], y, 4, struct.pack('>%db' % len(body), *body))


def build(index, spec):
    lv = Level(spec['art'])
    for i in range(len(spec['trig']) - 1, -1, -1):   # each text pauses; its own script (run once) goes on
        name, op = spec['trig'][i][:2]
        if op == 'text':
            spec['trig'][i] = (name, 'script', [[10, name + '.go', spec['trig'][i][2]], [0, 3]], [], [TEXT])
            spec['trig'].insert(i + 1, (name + '.go', 'script', [[0, 1], [0, 4]]))
    names = {t[0]: i for i, t in enumerate(spec['trig']) if t[0]}
    res = lambda v: names[v] if isinstance(v, str) else [res(u) for u in v] if isinstance(v, list) else v
    trig = [(op,) + tuple(res(v) for v in args) for name, op, *args in spec['trig']]
    out = struct.pack('>Bbb', lv.cols, ROWS, len(KINDS)) + b''.join(struct.pack('>3b', *k) for k in KINDS)
    out += b''.join(struct.pack('>%db' % ROWS, *col) for col in lv.map)
    out += struct.pack('>%db' % lv.cols, *lv.ground) + b''.join(struct.pack('>2b', *s) for s in lv.seg)
    out += struct.pack('>b', len(lv.zones)) + b''.join(struct.pack('>BBb', *z) for z in lv.zones)
    out += b''.join(struct.pack('>2b', *e) for row in lv.road for e in row)
    out += struct.pack('>5h', PLAYER_X, lv.surface(PLAYER_X), LANE, ACCEL, RIVAL)
    return out + struct.pack('>B', len(trig)) + b''.join(encode(lv, index, *t) for t in trig)


class Reader:                             # DataInputStream, big-endian
    def __init__(self, data):
        self.data, self.pos = data, 0

    def get(self, fmt):
        v = struct.unpack_from('>' + fmt, self.data, self.pos)
        self.pos += struct.calcsize('>' + fmt)
        return v[0] if len(v) == 1 else v

    def bytes(self):                      # Trigger.readBytes: a count <= 0 means none
        n = self.get('b')
        return [self.get('b') for _ in range(n)] if n > 0 else []


def read_trigger(r):                      # mirrors Trigger(DataInputStream, type)
    t = dict(type=r.get('b'))
    if t['type'] == 0:
        t['x'], t['y'], b, t['sound'], t['stop'] = r.get('iibbb')
        t['kind'], t['act'] = (b >> 4) & 15, b & 15
        if t['kind'] == 1:
            t['w'], t['h'] = r.get('ii')
        elif t['kind'] == 2:
            t['x2'] = r.get('i')
        if t['act'] == 0:
            t['param'] = r.get('b')
            if t['param'] > -2:
                t['count'], t['acts'] = r.get('h'), r.bytes()
        elif t['act'] == 1:
            if r.get('b') == 1:
                t['param'] = r.get('b')
            else:
                t['targets'] = [r.bytes() for _ in range(r.get('b'))]
        elif t['act'] == 2:
            r.get('h')
        elif t['act'] == 3:
            t['signal'] = r.get('b')
        elif t['act'] == 4:
            t['handler'] = r.get('b')
            if t['handler'] == 1:
                t['track'], t['ch'] = r.get('bb')
            elif t['handler'] == 3:
                t['secs'], t['param'], t['acts'] = r.get('b'), r.get('b'), r.bytes()
    elif t['type'] == 1:
        r.get('bb'), r.bytes(), r.bytes()
    else:
        t['timer'], t['acts'], t['sounds'], t['actions'] = r.get('b'), r.bytes(), r.bytes(), []
        for _ in range(r.get('b')):
            b = r.get('b')
            t['actions'].append([(b >> 4) & 15] + [r.get('b') for _ in range(b & 15)])
    return t


def check(index, data):
    r = Reader(data)
    cols, rows, K = r.get('Bbb')
    kinds = [r.get('bbb') for _ in range(K)]
    tiles = [[r.get('b') for _ in range(rows)] for _ in range(cols)]
    ground, seg = [r.get('b') for _ in range(cols)], [r.get('bb') for _ in range(cols)]
    zones = [r.get('BBb') for _ in range(r.get('b'))]
    road = [[r.get('bb') for _ in zones] for _ in zones]
    px, py, lane, accel, rival = r.get('5h')
    trig = [read_trigger(r) for _ in range(r.get('B'))]
    assert r.pos == len(data) and rows == ROWS and K <= 8, 'bad size'
    assert all(-1 <= k < K for col in tiles for k in col) and all(0 <= v <= 6 for k in kinds for v in k)
    for c in range(cols):                 # a surface tile on the ground row, nothing empty below it
        assert 0 <= ground[c] < rows and all(tiles[c][r] >= 0 for r in range(ground[c] + 1))
        assert kinds[tiles[c][ground[c]]][0] == 1 or c in (0, cols - 1)
        assert seg[c][0] < c <= seg[c][1] < cols and seg[c][0] >= -1
    assert zones[0] == (0, cols, 1) and all(1 <= a and a + n < cols and 0 < h < rows for a, n, h in zones[1:])
    assert all(kinds[tiles[c][h]][0] for a, n, h in zones[1:] for c in range(a, a + n))
    for f, row in enumerate(road):
        for t, (via, kind) in enumerate(row):
            assert 0 <= via < len(zones) and 0 <= kind <= 4 and (f != t or (via, kind) == (f, 0))
            z, hops = f, 0
            while z != t:                 # following the via zones reaches the target
                z, hops = road[z][t][0], hops + 1
                assert hops < len(zones), 'route loops'
    assert 0 < px < cols * 16 and py == ground[px // 16] * 16 + 10
    for t in trig:
        assert t['type'] in (0, 2)
        assert all(0 <= c < len(trig) or 100 <= c < 110 for c in t.get('acts', []) + [t.get('signal', 0)])
        if t['type'] == 2:
            assert all(c[0] in (0, 4, 5, 6, 9, 10) for c in t['actions'])
        else:
            assert 0 < t['x'] < cols * 16 and 0 < t['y'] < rows * 16 and t['kind'] in (0, 2)
        if t.get('act') == 0:
            w = t['param']
            assert t['count'] >= 1 and (0 <= w <= 4 or 5 <= w <= 14 or 20 <= w < 70 and (w - 20) % 10 <= 8)
    ends = [t for t in trig if t.get('act') == 1]
    points = [t['x'] < cols * 8 for t in trig if t.get('handler') == 2]
    if index < 4:
        assert len(ends) == (index == 0) and all(t['param'] == 0 and t['x2'] > (cols - 10) * 16 for t in ends)
        assert sum(t.get('ch') == 1 for t in trig) == 1 and trig[0].get('signal') == 1 and trig[0]['x2'] == 40
    else:
        assert not ends and not any(t.get('act') == 0 for t in trig)
        assert points.count(True) >= 2 and points.count(False) >= 2 and sum(t.get('ch') == 4 for t in trig) == 3
        assert sum(t.get('handler') == 0 for t in trig) >= 3
        assert [t['x'] < cols * 8 for t in trig if t.get('ch') == 3] == [True, False]
    return cols, zones, trig


def describe(t):
    keys = 'type kind x2 x y act param count acts sound stop sounds signal handler ch secs actions'.split()
    return ' '.join('%s=%s' % (k, t[k]) for k in keys if k in t)


if __name__ == '__main__':
    for i, spec in enumerate(LEVELS):
        path = os.path.join(OUT, 'l%d.dat' % i)
        with open(path, 'wb') as f:
            f.write(build(i, spec))
        with open(path, 'rb') as f:
            cols, zones, trig = check(i, f.read())
        print('l%d.dat: %d x %d tiles, zones (startCol, span, row) %s' % (i, cols, ROWS, zones))
        for k, t in enumerate(trig):
            print('  %2d %s' % (k, describe(t)))
