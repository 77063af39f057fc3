#!/usr/bin/env python3
"""Writes every resource the game loads into src/main/resources: blank placeholder images, silent
MIDI tunes and the two packs (/levels.bfs, /others.bfs). Formats: big-endian, as read by the
DataInputStream readers (Game, SpriteSet, Animation, TileLayer, LevelData, PointTrack, MapHeader).
Coordinates in level paths and maps are logical px; device px = logical * 0.75."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
CLEAR, BLACK = (0, 0, 0, 0), (0, 0, 0, 255)
TILE = 12          # tile size in device px (132, the view height, is 11 tiles)
VIEW = 170         # view width in logical px (toLogicalWidth(128))
SPAN = 340         # width of a plain wave: two views


def put(name, data):
    path = os.path.join(OUT, name.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def png(w, h, rgba=CLEAR):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = (b'\0' + bytes(rgba) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def midi(ticks=192):
    """Format 0, 96 ticks a quarter, tempo 120 bpm, then a rest of `ticks` (192 = 1 s) and end."""
    track = b'\0\xff\x51\x03\x07\xa1\x20' + bytes([0x80 | ticks >> 7, ticks & 0x7f]) + b'\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def pack(entries):
    """int32 count; int32 off[count]; payload. N entries: count N+1, off[N] = payload length."""
    offs = [0]
    for e in entries:
        offs.append(offs[-1] + len(e))
    return struct.pack('>%di' % (len(offs) + 1), len(offs), *offs) + b''.join(entries)


def utf(s):
    return struct.pack('>H', len(s)) + s.encode()


# --- actor sprites: one shape for every set ------------------------------------------------------
SHEET = (64, 48)                                          # device px, opaque black
REGIONS = [(0, 0, 16, 32), (16, 0, 24, 32), (0, 32, 32, 12), (40, 0, 16, 24)]
# parts (Frames): {region, dx, dy} from the feet; 0 stand, 1 step, 2 strike, 3 lying, 4 crouch, 5 air
PARTS = [[(0, -8, -32)], [(0, -8, -31)], [(1, -8, -32)], [(2, -16, -12)], [(3, -8, -24)], [(0, -8, -40)]]
LOOP = 'stand move run climb kolanko kolanko_grab rotate charge rotate_jump_kick'.split()
ANIMS = [  # name, frameTime ms, parts; Fighter ends one-shots at frameTime * frameCount
    ('stand', 150, [0, 1]), ('move', 100, [0, 1]), ('run', 80, [0, 1]), ('climb', 120, [0, 1]),
    ('jump', 100, [4, 5]), ('hit', 100, [4, 0]), ('stand_up', 80, [4, 0]), ('dead', 150, [3, 3, 3, 3]),
    ('stay_down', 150, [3, 3]), ('pick_up', 100, [4, 0]), ('kolanko', 100, [2, 0]),
    ('kolanko_grab', 100, [4, 4]), ('enemy_fly', 100, [5, 3]), ('enemy_throw', 80, [2, 2, 2]),
    ('power_fly', 100, [5, 3]), ('leze', 150, [3, 3, 3]), ('boss_grab', 100, [2, 2]),
    ('boss_hit', 80, [2, 0]), ('disappeart', 100, [4, 4, 4]), ('fade_in', 100, [0, 0, 0]),
    ('fade_out', 100, [0, 0, 0]), ('boss_jump', 100, [5, 5, 5]), ('stunt', 150, [4, 4, 4]),
    ('rotate', 100, [0, 2]), ('round_punch', 80, [2, 2, 2]), ('knee_kick', 80, [2, 5]),
    ('kick_front', 80, [2, 2, 2]), ('charge', 100, [2, 2]), ('pala_hit', 80, [2, 2, 2]),
    ('item_throw', 80, [2, 2, 2]), ('kolanko_hit', 80, [2, 2, 2]), ('mace_hit', 80, [2, 2, 2, 2]),
    ('elbow_punch', 80, [2, 2, 2]), ('wykop', 80, [2, 2, 2]), ('round_kick', 80, [2, 2, 2]),
    ('boss_kick', 80, [2, 2, 2, 2]), ('low_kick', 80, [4, 2, 2, 2]), ('shadow_attack', 100, [2, 2, 2]),
    ('jump_kick', 100, [5, 2]), ('uppercate', 80, [4, 2, 2]), ('punch_1', 80, [2, 0]),
    ('punch_2', 80, [2, 0]), ('kick', 80, [2, 2, 0]), ('rotate_jump_kick', 100, [5, 2])]


def sprite_parts():
    b = struct.pack('>h', len(REGIONS)) + b''.join(struct.pack('>4h', *r) for r in REGIONS)
    b += struct.pack('>h', len(PARTS))
    for part in PARTS:
        b += struct.pack('>h', len(part)) + b''.join(struct.pack('>3h', *p) for p in part)
    return b


def sprite_anims():
    b = struct.pack('b', len(ANIMS))
    for name, ft, frames in ANIMS:
        loop = name in LOOP
        b += utf(name) + struct.pack('>h', ft) + utf(name if loop else 'stand')
        b += struct.pack('>b?b', 0 if loop else 1, False, len(frames)) + bytes(frames)
    return b


# others.bfs pairs (parts, animations); level n uses 18+2(n-1) (path) and 19+2(n-1) (map)
ACTORS = {0: 'babka', 2: 'bambo', 4: 'billy', 6: 'bob', 8: 'boss', 10: 'chine', 12: 'fantom',
          14: 'frank', 16: 'iron', 42: 'ninja', 44: 'yeti', 46: 'zielony'}

# --- levels ----------------------------------------------------------------------------------------
# enemy kind: (health, damage table) -> a Mark; damage[2] lands on every update of a throw's last frame
MARKS = {1: (6, [4, 4, 2, 6, 6]), 2: (7, [4, 4, 2, 6, 6]), 4: (8, [4, 5, 2, 6, 6]),
         8: (16, [5, 5, 2, 8, 8]), 16: (10, [5, 5, 2, 6, 6]), 32: (10, [5, 5, 2, 6, 6]),
         64: (14, [6, 5, 2, 8, 8]), 65: (14, [6, 5, 2, 8, 8]), 66: (12, [5, 5, 2, 6, 6]),
         67: (40, [6, 4, 2, 8, 8]), 68: (30, [6, 4, 2, 8, 8])}


def band(x0, x1, top, bot, exits=()):
    """Type 0: walk between the upper and the lower line; each exit (xa, xb, link) is a piece of
    the upper line acted on when the fighter presses up against it (-10 lift, -25 level end)."""
    xs, kinds = [x0], []
    for xa, xb, link in exits:
        xs += [xa, xb]
        kinds += [-1, link]
    return 0, ([(x, top) for x in xs + [x1]], kinds + [-1]), ([(x0, bot), (x1, bot)], [-1])


def floor(y, pieces, end):
    """Type 1: a single floor line from pieces[0] to `end` (the right wall, point count-2; the
    last point only closes the line). Pieces (x, link): -1 plain, -11/-12 crusher, -20..-26 acted
    on when the fighter presses up."""
    xs = [x for x, _ in pieces] + [end, end + 10]
    return 1, ([(x, y) for x in xs], [k for _, k in pieces] + [-1]), ([(xs[0], y), (end + 10, y)], [-1])


def stub(x=0, y=170, points=3):
    """A segment no link leads to: it only fills an index the level's code names."""
    return floor(y, [(x + 10 * i, -1) for i in range(points - 2)], x + 10 * (points - 2))


def layer(kind, n, y, seg=0):
    """n enemies of one kind, alternately right (-2) and left (-1) of the view."""
    return [(-2 if i % 2 == 0 else -1, y, seg, kind, 0) for i in range(n)]


def waves_seq(layers, top=0, bot=175, wtype=0):
    """Plain waves one after another to the right, each two views wide, a view apart."""
    return [(VIEW * i, top, VIEW * i + SPAN, bot, wtype, ls) for i, ls in enumerate(layers)]


def corridor(layers, top=95, bot=165, exit_link=None, main=0, nseg=1, stubs=None, bot_map=175):
    """One band along the whole level (segment `main`) and plain waves; other segments are stubs."""
    waves = waves_seq(layers, 0, bot_map)
    width = waves[-1][2]
    exits = [(width - 50, width - 20, exit_link)] if exit_link is not None else []
    segs = [stub() for _ in range(nseg)]
    segs[main] = band(0, width, top, bot, exits)
    for i, s in (stubs or {}).items():
        segs[i] = s
    return dict(w=width, h=bot_map, segs=segs, start=(60, (top + bot) // 2, main), waves=waves)


def armed(ls, item):
    """The first enemy of a layer holds an item (3 knife: thrown at the player; 4 bat: swung);
    it lies on the floor for the player to pick up once thrown or dropped."""
    return [ls[0][:4] + (item,)] + ls[1:]


def level1():
    y = 130
    return corridor([[armed(layer(1, 2, y), 4)], [armed(layer(2, 3, y), 3)],
                     [layer(1, 2, y), layer(2, 2, y)],
                     [layer(1, 2, y), layer(2, 2, y)]])   # wave 3: layers 0/1 start props 0/1


def level2():
    y = 130   # exactly 5 waves: the heli lands in wave 3, takes off once wave 4 is clear and x > 761
    return corridor([[layer(1, 2, y)], [layer(4, 2, y)], [layer(1, 3, y)], [layer(4, 2, y)],
                     [layer(1, 2, y), layer(4, 2, y)]])


def level3():
    """The door pulls toward (191,174) and takes whoever gets to x 176-207 at y <= 175: the band's
    upper line rises from y 200 to 170 under it, so the pull carries fighters there. The respawn
    (125,196) lies on the rise."""
    y = 225
    lv = corridor([[layer(2, 2, y)], [layer(16, 2, y)], [layer(2, 2, y), layer(16, 2, y)]],
                  top=200, bot=250, bot_map=271)
    kind, _, lower = lv['segs'][0]
    rise = [(0, 200), (110, 200), (150, 170), (230, 170), (270, 200), (lv['w'], 200)]
    lv['segs'][0] = (kind, (rise, [-1] * 5), lower)
    return lv


def level4():
    segs = [band(0, 480, 95, 165, [(425, 455, -10)]),                        # top; lift at x 440
            floor(630, [(400, -1), (537, -11), (561, -1), (649, -12), (673, -1), (980, -20)], 1010),
            floor(552, [(1100, -1), (1400, -26)], 1440)]                     # after the warp
    return dict(w=1480, h=655, segs=segs, start=(60, 130, 0), waves=[
        (0, 0, 420, 175, 3, [layer(1, 2, 130), layer(16, 2, 130)]),          # then the river flag
        (250, 0, 1060, 655, 3, []),                                          # walk to the lift
        (300, 440, 1060, 655, 0, [layer(1, 2, 630, 1), layer(16, 2, 630, 1), layer(1, 2, 630, 1)]),
        (1080, 380, 1480, 655, 0, [layer(16, 2, 552, 2), layer(1, 2, 552, 2)])])  # exit: -26


def deck(y, xs, kinds):
    """Type 1 floor through xs (the last point only closes it); kinds per piece, the first one also
    for the left end and the last for the right end: -1 a wall, or (link, 0, length): a drop of
    length px onto link there, and a piece a jump from it reaches when length < 0. A jump over a
    piece with a drop falls through, so a dropping left end gets a piece 1 px wide."""
    return 1, ([(x, y) for x in xs], kinds), ([(xs[0], y), (xs[-1], y)], [-1])


def level5():
    """Waves 0-4 on the floor band (0). Wave 5: its first layer on the floor, then the train runs
    until it stops at its near end with the player on 22, then its last layer comes along the track.
    Game moves the lines of 18..22 and points 2..5 of 16's upper line by the train's offset + 40:
    155 on load, 10 at the stop, where they meet LevelData.findTarget's points; so they are given
    10 px left of there. The way: steps (15, at x 1305) from the floor down to the track (16, y 169),
    a jump from 16's riding piece onto tread 18, then 19, 20, 21 and the top (22)."""
    y = 130
    waves = waves_seq([[layer(4, 2, y)], [layer(8, 1, y)], [layer(4, 3, y)], [layer(8, 2, y)],
                       [layer(4, 2, y)]])
    waves.append((850, 0, 1430, 175, 0, [layer(8, 2, y), layer(4, 2, 169, 16)]))
    segs = [stub() for _ in range(23)]
    segs[0] = (0, ([(0, 95), (1430, 95)], [-1]),
               ([(0, 165), (1290, 165), (1320, 165), (1430, 165)], [-1, 15, -1]))   # down: steps
    segs[15] = (2, ([(1290, 158), (1320, 158)], [0]), ([(1290, 168), (1320, 168)], [16]))  # a ladder
    segs[16] = deck(169, [940, 1000, 1020, 1050, 1080, 1110, 1290, 1320, 1400, 1410],
                    [-1, -1, (18, 0, -32), -1, -1, -1, 15, -1, -1])         # up: the steps
    segs[18] = deck(137, [990, 991, 1090, 1120, 1130, 1140],
                    [(16, 0, 32), -1, (19, 0, -16), -1, (16, 0, 32)])
    segs[19] = deck(121, [1065, 1066, 1185, 1225, 1265, 1275],
                    [(18, 0, 16), -1, (20, 0, -16), -1, (16, 0, 48)])
    segs[20] = deck(105, [1140, 1141, 1175, 1265, 1275], [(19, 0, 16), (21, 0, -16), -1, (19, 0, 16)])
    segs[21] = deck(89, [1100, 1101, 1115, 1150, 1200, 1210],
                    [(19, 0, 32), -1, (22, 0, -33), -1, (20, 0, 16)])
    segs[22] = deck(56, [991, 992, 1180, 1190], [(16, 0, 113), -1, (21, 0, 33)])
    return dict(w=1430, h=175, segs=segs, start=(60, y, 0), waves=waves)


def ledge(y, x0, pieces, left=-100, right=-100):
    """Level 6, type 1 at y from x0: pieces (x end, upper kind, lower kind). An upper (seg, 0, dy)
    lands a jump that is above y + dy there on seg (a platform only while it is the open one); a
    lower -100 drops a walker into the pit, a lower n >= 0 is a ladder to climb down. The first
    piece has no length, so the ends keep their own kinds and lower kind 0 stays -1 (a closing
    platform drops its fighter 132 px: a life, then the respawn)."""
    xs = [x0, x0] + [p[0] for p in pieces]
    xs.append(xs[-1] + 10)
    return (1, ([(x, y) for x in xs], [left] + [p[1] for p in pieces] + [right]),
            ([(x, y) for x in xs], [-1] + [p[2] for p in pieces] + [-1]))


def level6():
    """From 12 up the big platforms (Game's tables; image top = floor; 14 and 15 32 px wide, the
    others 42) to ledge 11, down to 6, up the small ones to ledge 2, a ladder (1) down to band 19
    and its exit. Each jump lands from a piece of the floor it starts on, under the next one."""
    P = -100
    segs = [stub() for _ in range(20)]
    segs[12] = ledge(120, 120, [(162, (13, 0, -16), P), (340, -1, -1)], right=-1)   # respawn (185,120)
    segs[13] = ledge(104, 88, [(120, (14, 0, -16), P), (162, -1, -1)], right=(12, 0, 16))
    segs[14] = ledge(88, 56, [(88, (15, 0, 0), P), (120, -1, -1)])
    segs[15] = ledge(88, 8, [(50, (16, 0, -16), P), (56, -1, P), (88, -1, -1)])
    segs[16] = ledge(72, 8, [(50, -1, -1), (64, -1, P), (106, (17, 0, -16), P)])
    segs[17] = ledge(56, 64, [(106, -1, -1)], right=(11, 0, -16))
    segs[11] = ledge(40, 106, [(470, -1, -1)], left=-1, right=(6, 0, 80))
    segs[6] = ledge(120, 440, [(536, -1, -1), (578, (3, 0, -16), P)], left=-1)
    segs[3] = ledge(104, 536, [(568, -1, -1), (578, (4, 0, -16), -1), (610, (4, 0, -16), P)],
                    left=(6, 0, 16))
    segs[4] = ledge(88, 536, [(568, (5, 0, -24), P), (578, (5, 0, -24), -1), (610, -1, -1)])
    segs[5] = ledge(64, 536, [(578, -1, -1), (584, -1, P), (640, (2, 0, -8), P)])
    segs[2] = ledge(56, 584, [(617, -1, -1), (627, -1, 1), (640, -1, -1)])
    segs[1] = 2, ([(617, 56), (627, 56)], [2]), ([(617, 100), (627, 100)], [19])
    segs[19] = band(611, 850, 96, 150, [(617, 627, 1), (800, 830, -25)])      # respawn (615,104)
    return dict(w=850, h=175, segs=segs, start=(250, 120, 12), waves=[
        (184, 0, 354, 175, 1, [[(-2, 120, 12, 32, 0)] * 2]),     # no climbing before it is beaten
        (0, 0, 510, 175, 2, [[(-1, 40, 11, 2, 0)] * 3]),         # type 2: the view follows both ways
        (500, 0, 850, 175, 0, [layer(32, 2, 130, 19), layer(2, 2, 130, 19)]),
        (510, 0, 850, 175, 0, [layer(32, 2, 130, 19)])])


def level7():
    segs = [stub() for _ in range(21)]
    segs[0] = floor(125, [(20, -1), (220, -21)], 250)                # warp -21 -> (311,125) on 5
    segs[5] = floor(125, [(268, -1), (276, -1), (520, -22)], 550)    # coin wall: points 0/1 move
    segs[6] = floor(159, [(480, -1)], 600)                           # -22 lands (561,159)
    segs[6][1][1][-1] = 7                                            # its right end leads on to 7
    segs[7] = (7,) + floor(159, [(600, 6), (760, -23)], 790)[1:]     # conveyor right, halts with prop 0
    segs[19] = floor(125, [(800, -1), (808, -1), (1010, -24)], 1040)  # coin wall B; -23 -> (844,125)
    segs[20] = floor(153, [(1000, -1)], 1270)                        # -24 lands (1085,153)
    return dict(w=1290, h=175, segs=segs, start=(60, 125, 0), shift7=True, waves=[
        (0, 0, 260, 175, 0, []), (250, 0, 580, 175, 0, [layer(16, 2, 125, 5)]),
        (470, 0, 800, 175, 0, []), (780, 0, 1060, 175, 0, [layer(65, 2, 125, 19)]),
        (990, 0, 1290, 175, 0, [layer(16, 2, 153, 20), layer(65, 2, 153, 20)])])


def level8():
    return corridor([[layer(64, 2, 130)], [layer(66, 2, 130)], [layer(64, 2, 130), layer(66, 2, 130)]])


def level9():
    return corridor([[layer(32, 2, 130)], [layer(8, 1, 130)], [layer(32, 2, 130), layer(8, 2, 130)]])


def level10():
    return corridor([[]])     # no enemies: any fighter past x 130 ends the level


def level11():
    return corridor([[layer(66, 2, 130)], [layer(65, 2, 130)], [layer(67, 1, 130)]])


def level12():
    return corridor([[layer(32, 2, 130)], [layer(68, 1, 130)], [layer(68, 1, 130)]])


LEVELS = [level1, level2, level3, level4, level5, level6, level7, level8, level9, level10, level11,
          level12]


def device(logical):
    """Smallest multiple of TILE device px whose logical size (d*1333/1000) covers `logical`."""
    d = -(-logical * 3 // 4 // TILE) * TILE
    while d * 1333 // 1000 < logical:
        d += TILE
    return d


def shift7(x, y):
    """PointTrack moves level 7 points on load (y+2; x-2 from 266, x-6 from 798): undo it here."""
    return (x if x < 264 else x + 2 if x + 2 < 798 else x + 6), y - 2


def track(points, kinds, fix):
    b = struct.pack('b', len(points))
    for i, p in enumerate(points):
        b += struct.pack('>hh', *fix(*p))
        if i < len(points) - 1:
            link, offset, length = kinds[i] if isinstance(kinds[i], tuple) else (kinds[i], 0, 0)
            b += struct.pack('b', link) + (struct.pack('bb', offset, length) if link >= 0 else b'')
    return b


def level_bytes(lv):
    fix = shift7 if lv.get('shift7') else (lambda x, y: (x, y))
    w, h = device(lv['w']), device(lv['h'])
    tiles = struct.pack('>hhbb', w, h, TILE, TILE) + bytes((w // TILE) * (h // TILE))
    path = struct.pack('b', len(lv['segs']))
    for kind, upper, lower in lv['segs']:
        path += struct.pack('b', kind) + track(*upper, fix) + track(*lower, fix)
    kinds = sorted({p[3] for wave in lv['waves'] for ls in wave[5] for p in ls})
    m = struct.pack('>hhbb', *lv['start'], len(kinds))
    for k in kinds:
        m += struct.pack('>bb5b', k, MARKS[k][0], *MARKS[k][1])
    m += struct.pack('b', len(lv['waves']))
    for left, top, right, bottom, wtype, layers in lv['waves']:
        m += struct.pack('>4hbb', left, top, right, bottom, wtype, len(layers))
        for ls in layers:
            m += struct.pack('b', len(ls)) + b''.join(struct.pack('>hhbbb', *p) for p in ls)
    return tiles, path, m


def main():
    images = {'/lapka.png': (8, 8), '/font.png': (192, 64), '/font_blue.png': (192, 64),
              '/font_gray.png': (192, 64), '/logo_menu.png': (64, 32), '/volume.png': (64, 8),
              '/anims.png': (256, 160), '/hud.png': (128, 28), '/heli1.png': (64, 32),
              '/heli2.png': (64, 32), '/heli_door.png': (24, 32), '/zgniatarka.png': (24, 24),
              '/tracktor.png': (96, 48), '/platforma_mala.png': (24, 8), '/platforma_duza.png': (32, 8),
              '/platforma_mala_znika.png': (24, 8), '/platforma_duza_znika.png': (32, 8),
              '/winda.png': (32, 16), '/platforma.png': (32, 8), '/qg.png': (64, 64)}
    for name, size in images.items():
        put(name, png(*size))
    for name in ACTORS.values():
        put('/%s.tiles.png' % name, png(*SHEET, BLACK))
    for n in range(1, 13):
        put('/map%d.dd2.tiles.png' % n, png(TILE, TILE))
    for tune in ('title', 'gameover', 'splash', 'st1', 'clear', 'endgame'):
        put('/sfx/%s.mid' % tune, midi())
    others = [b''] * 48
    for i in ACTORS:
        others[i], others[i + 1] = sprite_parts(), sprite_anims()
    maps = []
    for n, make in enumerate(LEVELS):
        tiles, others[18 + 2 * n], others[19 + 2 * n] = level_bytes(make())
        maps.append(tiles)
    put('/levels.bfs', pack(maps))
    put('/others.bfs', pack(others))


if __name__ == '__main__':
    main()
