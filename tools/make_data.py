#!/usr/bin/env python3
"""Resource generator for the game: placeholder data in the layouts that the loaders in src/main/java read.

Writes every resource the code reads into OUT (default: src/main/resources next to this tools folder).
Byte order: little endian (DataReader) except PNG/MIDI which are standard.

    python3 tools/make_data.py [OUT]

Levels: 1, 2, 3, 5, 6, 7, 8, 9 (level 4 has no map; MapRenderer gives it level 5's map entries), played in
that order through the exit of each level; level 9 ends the game (script op 41).  Level 1 holds the content
for every job (rooms and a door, monster, items, chest, sign, message tile, cutscene, exit); see LEVELS.
Map parts are stored for MainCanvas.rowOffsets[i] = i (identity): parts 0..23 of a level in one file,
part 24 (read before 21..23) in the next file (see write_maps).
Texts are English placeholders in all five languages.  The numeric tables follow what BattleState reads;
string ids 204..213 and 226..256 are the texts of BattleState and of the StringResources getters."""
import struct, zlib, math, os, sys

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, '..', 'src', 'main', 'resources')
os.makedirs(OUT, exist_ok=True)
LANGS = ['en', 'es', 'de', 'fr', 'it']
LANG_NAMES = {'en': 'English', 'es': 'Spanish', 'de': 'German', 'fr': 'French', 'it': 'Italian'}

def u8(v):  return struct.pack('<B', v & 0xff)
def s8(v):  return struct.pack('<b', v)
def u16(v): return struct.pack('<H', v & 0xffff)
def s16(v): return struct.pack('<h', v)
def s32(v): return struct.pack('<i', v if v < 0x80000000 else v - 0x100000000)
def wr(name, data):
    with open(os.path.join(OUT, name), 'wb') as f: f.write(data)

def check_text(s, where, first=10, other=14):
    """Plain ASCII, no trailing '%', no '-', short words: StringUtil.wrapTextCore crashes when the first word is wider
    than the wrap width (MainCanvas.wrapWidth = (screen width - 12) / 8, 14 on a 128-pixel screen)."""
    assert all(32 <= ord(c) < 127 for c in s), (where, s)
    assert not s.endswith('%') or s.endswith('%%'), (where, s)
    assert '-' not in s, (where, s)     # wrapTextCore drops a single '-' (soft hyphen; '--' shows one)
    words = s.replace('|', ' ').split(' ')
    assert len(words[0]) <= first, (where, words[0])
    for w in words[1:]:
        assert len(w) <= other, (where, w)
    return s

# ---------------------------------------------------------------- .idx + N.bin
def build_idx(groups):
    """groups: list (one per data file N) of lists of blobs.  Entries are numbered in order.
    Record = u8 file, u16 offset.  0xFF record = 'end offset of previous entry' (needed before a
    file switch because the new file's first entry starts at offset 0).  Trailer 3 bytes."""
    recs, files, n, prev_end = b'', [], 0, 0
    for fno, blobs in enumerate(groups):
        assert fno < 128 and blobs
        if fno > 0:
            recs += u8(0xFF) + u16(prev_end)
        off, data = 0, b''
        for b in blobs:
            recs += u8(fno) + u16(off)
            off += len(b); data += b; n += 1
        assert off <= 0xFFFF, 'offsets are u16'
        prev_end = off
        files.append(data)
    recs += u8(0xFF) + u16(prev_end)
    return s16(n) + recs, files

def write_packed(prefix, idxname, groups):
    idx, files = build_idx(groups)
    wr(idxname, idx)
    for i, d in enumerate(files):
        wr('%s%d.bin' % (prefix, i), d)

# ---------------------------------------------------------------- sintable256.bin
wr('sintable256.bin', b''.join(s32(int(round(math.sin(2 * math.pi * i / 256) * 65536))) for i in range(256)))

# ---------------------------------------------------------------- palettes.bin
def rgb565(r, g, b): return ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3)
def ramp(c0, c1):
    return [rgb565(*[int(c0[k] + (c1[k] - c0[k]) * i / 15) for k in range(3)]) for i in range(16)]
PALETTES = [ramp((20, 20, 24), (200, 200, 190)),   # 0 grey stone walls
            ramp((30, 15, 5), (210, 150, 80)),     # 1 wood: door, sign, chest
            ramp((20, 40, 10), (120, 255, 60)),    # 2 green: goblin
            ramp((10, 10, 60), (120, 160, 255)),   # 3 blue: potions, generic sprites
            ramp((40, 0, 0), (255, 90, 70)),       # 4 red: locked door, corpses, hurt monster
            ramp((50, 35, 0), (255, 230, 90)),     # 5 gold: coins, key
            ramp((30, 0, 50), (230, 140, 255)),    # 6 purple: exit portal, exit wall
            ramp((40, 20, 10), (220, 120, 60)),    # 7 orange-brown: orc
            ramp((15, 20, 35), (150, 170, 210))]   # 8 blue-grey stone: walls of the later rooms
wr('palettes.bin', u16(len(PALETTES)) + b''.join(u16(c) for p in PALETTES for c in p))

# ---------------------------------------------------------------- mappings.bin
# wall slots (mapping A): (wtexels id, palette)
MAP_A = [(0, 0),    # 0 bricks, grey (line tex 1, the default of every unlisted code)
         (1, 1),    # 1 door planks (tex 19)
         (1, 4),    # 2 locked door, red planks (tex 18)
         (0, 8),    # 3 bricks, blue-grey (tex 2)
         (2, 6)]    # 4 rune stone, purple (tex 3: wall behind an exit)
TEX_A = [0] * 32
TEX_A[2] = 3; TEX_A[3] = 4; TEX_A[18] = 2; TEX_A[19] = 1
# sprite frames (mapping B): (shapes id, palette); object type -> first frame via TEX_B
SH_CRATE, SH_MONSTER, SH_PILLAR, SH_CORPSE, SH_SIGN, SH_PORTAL, SH_POTION, SH_COINS, SH_CHEST, SH_KEY, \
    SH_LEVER, SH_MONSTER_HIT, SH_CHEST_OPEN = range(13)
MAP_B = []
def frames(lst):
    first = len(MAP_B); MAP_B.extend(lst); return first
B_GENERIC = frames([(SH_PILLAR, 3)] * 11)                 # every unlisted type (types 38-40 load 11 frames)
B_GOBLIN = frames([(SH_MONSTER, 2)] * 6 + [(SH_MONSTER_HIT, 4)] + [(SH_MONSTER, 2)] + [(SH_CORPSE, 4)])
B_ORC = frames([(SH_MONSTER, 7)] * 6 + [(SH_MONSTER_HIT, 4)] + [(SH_MONSTER, 7)] + [(SH_CORPSE, 4)])
B_POTION = frames([(SH_POTION, 3)])
B_COINS = frames([(SH_COINS, 5)])
B_SIGN = frames([(SH_SIGN, 1)])
B_PORTAL = frames([(SH_PORTAL, 6)])
B_KEY = frames([(SH_KEY, 5)])
B_CHEST = frames([(SH_CHEST, 1)])
B_CHEST_OPEN = frames([(SH_CHEST_OPEN, 1)])
B_LEVER = frames([(SH_LEVER, 0)])
B_CRATE = frames([(SH_CRATE, 1)])
TEX_B = [B_GENERIC] * 260
# object type codes used by the maps and by entities_XX.bin (typeCode)
T_GOBLIN, T_ORC = 20, 21                 # monsters (types 17..64 load 9 frames; frame 8 = dead)
T_SIGN = 70                              # signs 70..77, one per map level (entity (7,2,k), k = 0..7)
T_EXIT = 80                              # level exit unit (entity (15,0,0))
T_PORTAL = 81                            # exit portal decoration, no entity (op 2 in its cell does the exit)
T_PILLAR = 82                            # pillar decoration, no entity
T_CHEST = 85                             # chest (entity (7,3,0)), opened by script op 80
T_CHEST_OPEN = 155                       # op 80 turns the chest object into type 155
T_KEY = 96                               # key item (entity (6,8,0))
T_ABILITY = 100                          # potions 100..112 = entity (6,0,0..12)
T_WEAPON = 121                           # sword pick-up = entity (6,1,2)
T_COINS = 114                            # coins (entity (6,4,0)); also the monsters' coin drop sprite
T_LEVER_OFF, T_LEVER_ON = 173, 174       # switch pair (GameWorld.setSwitch), entities (14,2,0)/(14,1,0)
TEX_B[T_GOBLIN] = B_GOBLIN; TEX_B[T_ORC] = B_ORC
for t in range(T_SIGN, T_SIGN + 9): TEX_B[t] = B_SIGN
TEX_B[T_EXIT] = TEX_B[T_PORTAL] = B_PORTAL
TEX_B[T_CHEST] = B_CHEST; TEX_B[T_CHEST_OPEN] = B_CHEST_OPEN; TEX_B[T_KEY] = B_KEY; TEX_B[T_WEAPON] = B_CRATE
for t in list(range(T_ABILITY, T_ABILITY + 13)) + [98, 99, 105]: TEX_B[t] = B_POTION   # 98/99/105: potion drops
TEX_B[T_COINS] = B_COINS
for t in (173, 174, 204, 205): TEX_B[t] = B_LEVER
assert len(MAP_A) <= 40 and len(MAP_B) <= 550 and len(TEX_A) <= 200 and len(TEX_B) <= 260
wr('mappings.bin', s32(len(MAP_A)) + s32(len(MAP_B)) + s32(len(TEX_A)) + s32(len(TEX_B)) +
   b''.join(s32(a) + s32(b) for a, b in MAP_A) + b''.join(s32(a) + s32(b) for a, b in MAP_B) +
   b''.join(s16(v) for v in TEX_A) + b''.join(s16(v) for v in TEX_B))

# ---------------------------------------------------------------- wtexels (64x64, 4 bit, column-major)
def wall_texel(t, u, v):
    if t == 0:   # bricks
        row = v // 16; mortar = (v % 16 == 0) or ((u + (8 if row % 2 else 0)) % 32 == 0)
        return 2 if mortar else 8 + ((u * 7 + v * 3 + row * 5) % 6)
    if t == 1:   # planks with frame
        if u < 3 or u > 60 or v < 3: return 1
        return 12 if (u % 16 == 0) else 6 + ((v // 4 + u // 16) % 4)
    # rune stone: smooth blocks with a bright ring in the middle
    r = math.hypot(u - 31.5, v - 31.5)
    if 14 <= r <= 18: return 15
    return 3 if (u % 32 == 0 or v % 32 == 0) else 7 + ((u + v) // 8) % 3
def wtexel_blob(t):
    tx = [wall_texel(t, u, v) for u in range(64) for v in range(64)]   # index u*64+v
    return b'\x00' + bytes(tx[2 * k] | (tx[2 * k + 1] << 4) for k in range(2048))
write_packed('wtexels', 'wtexels.idx', [[wtexel_blob(0), wtexel_blob(1), wtexel_blob(2)]])

# ---------------------------------------------------------------- shapes + stexels
def ell(x, y, cx, cy, rx, ry): return ((x - cx) / rx) ** 2 + ((y - cy) / ry) ** 2 <= 1.0
def shape_mask(sid):
    """returns (left, right, top, bottom, opaque(x,y)) in the 64x64 sprite box, row 0 = top, row 63 = floor"""
    if sid == SH_CRATE:
        return 24, 39, 48, 63, lambda x, y: True
    if sid in (SH_MONSTER, SH_MONSTER_HIT):
        return 16, 47, 8, 63, lambda x, y: ell(x, y, 31.5, 40, 15.5, 23) or ell(x, y, 31.5, 15, 8, 7)
    if sid == SH_PILLAR:
        return 26, 37, 20, 63, lambda x, y: (y >= 56) or (29 <= x <= 34)
    if sid == SH_CORPSE:
        return 12, 51, 54, 63, lambda x, y: ell(x, y, 31.5, 59, 19.5, 5)
    if sid == SH_SIGN:
        return 16, 47, 20, 63, lambda x, y: (y <= 37) or (30 <= x <= 33)
    if sid == SH_PORTAL:
        return 12, 51, 4, 63, lambda x, y: not ell(x, y, 31.5, 36, 13, 24) and ell(x, y, 31.5, 36, 19.5, 32)
    if sid == SH_POTION:
        return 25, 38, 40, 63, lambda x, y: (29 <= x <= 34 and y < 48) or ell(x, y, 31.5, 56, 6.5, 7.5)
    if sid == SH_COINS:
        return 22, 41, 54, 63, lambda x, y: ell(x, y, 31.5, 59, 9.5, 4.5)
    if sid == SH_CHEST:
        return 16, 47, 40, 63, lambda x, y: True
    if sid == SH_CHEST_OPEN:
        return 16, 47, 34, 63, lambda x, y: y >= 46 or (y <= 39 and x >= 40)
    if sid == SH_KEY:
        return 20, 43, 50, 63, lambda x, y: ell(x, y, 25, 56, 4.5, 5.5) or (29 <= x and 55 <= y <= 57) or (x >= 38 and y >= 55)
    if sid == SH_LEVER:
        return 20, 43, 24, 63, lambda x, y: (y >= 56) or (abs((x - 31.5) - (56 - y) * 0.3) <= 1.5)
    raise ValueError(sid)
def shape_color(sid, x, y, l, r, t, b):
    if sid == SH_MONSTER_HIT: return 15 if (x + y) % 4 == 0 else 11
    if sid in (SH_MONSTER,) and y < 22 and (x in (28, 35)) and 12 <= y <= 15: return 15   # eyes
    edge = x in (l, r) or y in (t, b)
    if sid in (SH_CRATE, SH_CHEST, SH_CHEST_OPEN) and (edge or y == (t + b) // 2): return 2
    return 5 + ((x * 3 + y) % 5) + (y - t) * 5 // max(1, b - t + 1)
def build_shape(sid):
    l, r, t, b, op = shape_mask(sid)
    w, h = r - l + 1, b - t + 1
    bpc = (h + 7) // 8
    masks, nshorts, texels = b'', 4 + w, []
    for x in range(l, r + 1):
        col = bytearray(bpc)
        runs = 0; prev = False
        for yy in range(h):
            o = op(x, t + yy)
            if o:
                col[yy // 8] |= 1 << (yy % 8); texels.append(min(15, shape_color(sid, x, t + yy, l, r, t, b)))
                if not prev: runs += 1
            prev = o
        nshorts += runs + 1
        masks += bytes(col)
    hdr = s32(sid) + b'\0\0' + u16(nshorts) + bytes([l, r, t, b])
    rec = hdr + masks
    assert len(rec) <= 1024
    if len(texels) % 2: texels.append(0)
    st = b'\x00' + bytes(texels[2 * k] | (texels[2 * k + 1] << 4) for k in range(len(texels) // 2))
    return rec, st
SH = [build_shape(i) for i in range(13)]
write_packed('shapes', 'shapes.idx', [[s[0] for s in SH]])
write_packed('stexels', 'stexels.idx', [[s[1] for s in SH]])

# ---------------------------------------------------------------- levels -> maps.idx / maps<N>.bin
# A level is drawn as text rows (x to the right, y down, cell = 64 world units):
#   '#' solid (and every cell outside the rows), '.' floor, '@' start cell, 'D' door cell (door on its west
#   side when the passage runs west-east, on its north side when it runs north-south; the door's wall unit
#   sits in this cell and blocks it until the door opens), letters = objects on a floor cell (OBJ_CHARS).
# Scripts: {cell (x, y): [(opcode, arg, cond), ...]}  (one lookup entry per cell, state 0).
# MainCanvas runs runCellScript(cell, 0xF000 | dirbit) when the player steps onto a cell (then Unit.execute() for
# the units there: pick-ups, exit units) and runCellScript(facing cell, 0xF000) on FIRE at a cell without a
# monster or door.  Movement blocks on units of category 0, 2, 4, 5, 7, 10, 12, 13, 14 (mask 29877).
OBJ_CHARS = {'M': T_GOBLIN, 'O': T_ORC, 'X': T_EXIT, 'Q': T_PORTAL, 'I': T_PILLAR, 'C': T_CHEST,
             'K': T_KEY, 'P': T_ABILITY + 0, 'B': T_ABILITY + 3, 'H': T_ABILITY + 1, 'A': T_WEAPON,
             '$': T_COINS}
ONCE = 0x200                 # condition bit: the command runs once (zeroed after running; saved)
STEP = 0xF00F                # condition: a step into the cell (0xF000 | dirbit), FIRE at it (0xF000), placement (0x40F)
USE = 0xF000                 # condition: FIRE at the cell (and script calls); a blocking object stands there
DATA = 0                     # condition 0: never runs (op 47 container contents, op 58 exit-unit target)
W, E, N, S = 0, 1, 2, 3      # start facings (header byte 34): 0 = west, 1 = east, 2 = north, 3 = south
# camera keyframe for op 54: x, y in cells, z (eye height), angle byte (StringUtil.angleAt = table 21 = identity:
# 0 = east, 64 = north, 128 = west, 192 = south)
def key(x, y, z, angle): return x | y << 8 | z << 16 | angle << 24
def op2_exit(next_level): return next_level - 1 | 0x80000000   # checkpoint, page 13, start cell of next map
def op58_exit(next_level): return next_level - 1               # Unit.refreshCommand/triggerEvent (exit unit)
def op47_coins(n): return 4 | n << 8
def op47_item(kind, index, count): return kind | index << 8 | count << 16
def op47_text(tid): return 255 | tid << 8
def op80_chest(x, y): return x | y << 8

LEVELS = {}
LEVELS[1] = dict(
    name='CELLAR', wall=1, floor=(60, 50, 40), ceiling=(30, 30, 50), facing=E,
    rows=['#############',
          '#..SC#.....##',
          '#@...D.....Q#',
          '#.P..#...M.##',
          '#K$.B#.....##',
          '#############'],
    strings=['Cellar',                                  # 0 level title
             'A cold draft blows from the east.',       # 1 tile trigger message
             'A goblin lurks here.',                    # 2 cutscene caption (top), wrapped at 16 characters
             'Cutscene',                                # 3 cutscene caption (bottom)
             'It has not seen you.',                    # 4 cutscene caption (top)
             'Find the exit portal.',                   # 5 log entry (op 40)
             'A note: go east.',                        # 6 text inside the chest
             'The sign says: the exit is east.'],       # 7 sign text (FIRE at the sign)
    scripts={
        (3, 1): [(4, 7, USE)],                                           # read the sign
        (4, 1): [(80, op80_chest(4, 1), USE | ONCE),                     # open the chest: contents below
                 (47, op47_coins(15), DATA), (47, op47_item(0, 2, 1), DATA), (47, op47_text(6), DATA)],
        (3, 3): [(4, 1, STEP | ONCE), (40, 5, STEP | ONCE)],             # message + log entry
        (5, 2): [(53, 1500, STEP | ONCE),                                # cutscene in the doorway: 1500 ms a keyframe
                 (54, key(5, 2, 36, 0), STEP | ONCE),                    #   keyframe 0 (start, no-op)
                 (54, key(7, 2, 36, 0), STEP | ONCE),                    #   fly east (state 20), wait
                 (4, 2 | 1 << 8, STEP | ONCE), (4, 3, STEP | ONCE),      #   captions top / bottom
                 (54, key(7, 2, 36, 224), STEP | ONCE),                  #   turn to the goblin, wait
                 (4, 4 | 1 << 8, STEP | ONCE),
                 (54, key(5, 2, 36, 0), STEP | ONCE),                    #   fly back, wait
                 (62, 0, STEP | ONCE)],                                  #   back to play (state 3)
        (11, 2): [(2, op2_exit(2), STEP)],                               # exit to level 2 (portal)
        (2, 4): [(47, op47_coins(20), DATA)],                            # coins on the floor: 20
    })
LEVELS[2] = dict(
    name='HALLS', wall=2, floor=(50, 50, 60), ceiling=(20, 20, 40), facing=E,
    rows=['#########',
          '#S.....X#',
          '#@..O..Q#',
          '#..H....#',
          '#########'],
    strings=['Halls', 'An orc lurks here.', 'The sign says: orcs ahead.'],
    scripts={(1, 1): [(4, 2, USE)],
             (2, 2): [(4, 1, STEP | ONCE)],
             (7, 1): [(58, op58_exit(3), DATA)],                         # exit unit: straight to level 3
             (7, 2): [(2, op2_exit(3), STEP)]})                          # portal: checkpoint, then level 3
LEVELS[3] = dict(
    name='CRYPT', wall=2, floor=(40, 40, 40), ceiling=(10, 10, 20), facing=S,
    rows=['#####',
          '#@.S#',
          '#.A.#',
          '#.$.#',
          '#.Q.#',
          '#####'],
    strings=['Crypt', 'A sword lies on the floor.', 'The sign says: take the sword.'],
    scripts={(3, 1): [(4, 2, USE)],
             (2, 2): [(4, 1, STEP | ONCE)],
             (2, 3): [(47, op47_coins(10), DATA)],
             (2, 4): [(2, op2_exit(5), STEP)]})
for lv, nm, col in ((5, 'MINES', (70, 55, 35)), (6, 'CAVES', (45, 60, 45)), (7, 'VAULT', (60, 45, 60)),
                    (8, 'ARENA', (70, 40, 40))):
    nxt = {5: 6, 6: 7, 7: 8, 8: 9}[lv]
    LEVELS[lv] = dict(
        name=nm, wall=1 if lv % 2 else 2, floor=col, ceiling=(25, 25, 35), facing=E,
        rows=['#######',
              '#..S..#',
              '#@.M.Q#',
              '#..P..#',
              '#######'],
        strings=[nm.capitalize(), 'Level %d: the exit is east.' % lv, 'The sign says: level %d.' % lv],
        scripts={(3, 1): [(4, 2, USE)],
                 (2, 2): [(4, 1, STEP | ONCE)],
                 (5, 2): [(2, op2_exit(nxt), STEP)]})
LEVELS[9] = dict(
    name='THE END', wall=3, floor=(40, 30, 60), ceiling=(20, 10, 40), facing=E,
    rows=['#######',
          '#..S..#',
          '#@...Q#',
          '#.....#',
          '#######'],
    strings=['The end', 'Last room. Step into the light.', 'You escaped the dungeon!',
             'The sign says: the light is the way out.'],
    scripts={(3, 1): [(4, 3, USE)],
             (2, 2): [(4, 1, STEP | ONCE)],
             (5, 2): [(4, 2, STEP), (41, 0, STEP)]})                     # end of the game (state 15)
MAP_LEVELS = [1, 2, 3, 5, 6, 7, 8, 9]
SIGN_TEXT = {1: 'Sign: the exit is east.', 2: 'Sign: orcs ahead.', 3: 'Sign: take the sword.',
             5: 'Sign: the mines.', 6: 'Sign: the caves.', 7: 'Sign: the vault.', 8: 'Sign: the arena.',
             9: 'Sign: the way out.'}

def build_level(lv, L):
    rows = L['rows']
    def ch(x, y):
        if 0 <= y < len(rows) and 0 <= x < len(rows[y]): return rows[y][x]
        return '#'
    def solid(x, y): return ch(x, y) == '#'
    cells = [(x, y) for y in range(len(rows)) for x in range(len(rows[y])) if not solid(x, y)]
    assert all(1 <= x <= 30 and 1 <= y <= 30 for x, y in cells)
    wall = L['wall']
    segs = []          # (x0, y0, x1, y1, tex, flags) in cells
    for (x, y) in cells:
        # sides: north W->E, east N->S, south E->W, west S->N (drawn from inside the cell)
        if solid(x, y - 1): segs.append((x, y, x + 1, y, wall, 0))
        if solid(x + 1, y): segs.append((x + 1, y, x + 1, y + 1, 3 if ch(x, y) in 'QX' else wall, 0))
        if solid(x, y + 1): segs.append((x + 1, y + 1, x, y + 1, wall, 0))
        if solid(x - 1, y): segs.append((x, y + 1, x, y, wall, 0))
        if ch(x, y) == 'D':
            if not solid(x - 1, y):      # passage west-east: door on the west side, unit in this cell (0x400)
                segs.append((x, y, x, y + 1, 19, 0x400 | 1))
            else:                        # passage north-south: door on the north side, unit in this cell (0x200)
                segs.append((x, y, x + 1, y, 19, 0x200 | 1))
    # merge collinear wall runs (same texture and flags, not doors)
    merged = True
    while merged:
        merged = False
        for i, a in enumerate(segs):
            for j, b in enumerate(segs):
                if i != j and a[4] == b[4] and a[5] == b[5] == 0 and (a[2], a[3]) == (b[0], b[1]) and \
                        (a[0] == a[2] == b[2] or a[1] == a[3] == b[3]):
                    segs[i] = (a[0], a[1], b[2], b[3], a[4], 0); del segs[j]; merged = True; break
            if merged: break
    lines = [(x0 * 64, y0 * 64, x1 * 64, y1 * 64, t, f) for x0, y0, x1, y1, t, f in segs]
    objects = []       # (x, y, type, part-18 flags)
    start = None
    for (x, y) in cells:
        c = ch(x, y)
        if c == '@': start = (x, y)
        elif c == 'S': objects.append((64 * x + 32, 64 * y + 32, T_SIGN + MAP_LEVELS.index(lv), 0))
        elif c in OBJ_CHARS:
            objects.append((64 * x + 32, 64 * y + 32, OBJ_CHARS[c], 0))
            if c == 'C':   # hidden object of the opened-chest type: loads its sprite with the level (flag 1 = hidden)
                objects.append((64 * x + 32, 64 * y + 32, T_CHEST_OPEN, 0x0001))
        else: assert c in '.D', c
    assert start
    # lookups sorted by cell key; entry 0 is an empty one at cell 0 so that no real cell has lookup index 0
    # (Unit.sumBonusPoints treats index 0 as "none")
    cmds, lookups = [], [0]
    for (cx, cy) in sorted(L['scripts'], key=lambda c: c[1] * 32 + c[0]):
        lst = L['scripts'][(cx, cy)]
        assert cy * 32 + cx > 0 and 0 < len(lst) < 128 and len(cmds) + len(lst) <= 1023
        lookups.append((cy * 32 + cx) | len(cmds) << 10 | len(lst) << 20)
        cmds.extend(lst)
    for (x, y) in cells:   # every exit unit and coin pile needs a lookup in its cell (op 58 / op 47)
        if ch(x, y) in 'X$': assert (x, y) in L['scripts'], (lv, x, y)
    strs = L['strings']
    P = [b''] * 25
    h = bytearray(56)
    h[0] = 11
    h[1:5] = s32(0x4C00 + lv)                      # level version (checked against world saves)
    nm = L['name'].encode('latin-1'); assert len(nm) <= 15
    h[5:5 + len(nm)] = nm                          # 16-byte zero-terminated name (bytes 5..20)
    h[21:24] = bytes(L['floor'])                   # lower half (floor) colour
    h[24:27] = bytes(L['ceiling'])                 # upper half (ceiling) colour
    h[32:34] = u16(start[1] * 32 + start[0]); h[34] = L['facing']
    h[37] = 0; h[38] = 64; h[39] = 0               # nearBound (floor z), farBound (ceiling z), fogMode
    for off, v in ((40, 1), (42, len(lines)), (44, len(objects)), (46, 0), (48, len(lookups)),
                   (50, len(cmds)), (52, len(strs)), (54, 0)):
        h[off:off + 2] = s16(v)
    tiles = [1] * 1024
    for (x, y) in cells: tiles[y * 32 + x] = 0
    tb = bytes(tiles[4 * j] | tiles[4 * j + 1] << 2 | tiles[4 * j + 2] << 4 | tiles[4 * j + 3] << 6 for j in range(256))
    P[0] = bytes(h) + tb
    # BSP: one leaf covering the whole 32x32 grid, owning all lines
    P[1], P[2], P[3], P[4], P[5], P[6] = b'\0', b'\0', b'\x20', b'\x20', b'\0', b'\0'
    P[7], P[8] = s16(0), s16(len(lines))
    P[9] = bytes(l[0] >> 3 for l in lines); P[10] = bytes(l[1] >> 3 for l in lines)
    P[11] = bytes(l[2] >> 3 for l in lines); P[12] = bytes(l[3] >> 3 for l in lines)
    P[13] = bytes(l[4] for l in lines); P[14] = b''.join(u16(l[5]) for l in lines)
    P[15] = bytes(o[0] >> 3 for o in objects); P[16] = bytes(o[1] >> 3 for o in objects)
    P[17] = bytes(o[2] for o in objects); P[18] = b''.join(u16(o[3]) for o in objects)
    P[19] = P[20] = b''                            # z / frame for objects [heightObjectStart, +heightObjectCount)
    P[21] = bytes(c[0] for c in cmds); P[22] = b''.join(s32(c[1]) for c in cmds)
    P[23] = b''.join(s32(c[2]) for c in cmds)
    P[24] = b''.join(s32(v) for v in lookups)
    return P

def write_maps():
    """maps.idx entry 25*k + p = part p of the k-th map level (MainCanvas.rowOffsets[i] = i).
    File layout: maps<k>.bin = [part 24 of map k-1] + parts 0..23 of map k; maps8.bin = part 24 of map 7.
    Part 24 is read before parts 21..23, so it must not sit behind them in the same file."""
    groups = []
    carry = []
    for lv in MAP_LEVELS:
        P = build_level(lv, LEVELS[lv])
        groups.append(carry + P[0:24])
        carry = [P[24]]
    groups.append(carry)
    write_packed('maps', 'maps.idx', groups)
write_maps()

# ---------------------------------------------------------------- tables.bin (24 slots)
def tables_file(tables):
    assert len(tables) == 24
    hdr, body = b'', b''
    for t in tables:
        assert len(body) <= 32767
        hdr += s16(len(body)); body += t
    return hdr + body
def byte_table(v): return s16(len(v)) + bytes(x & 0xff for x in v)
def short_table(v): return s16(len(v)) + b''.join(s16(x) for x in v)
def string_table(strs):
    body = b''.join(s16(len(s)) + check_text(s, 'table').encode('latin-1') for s in strs)
    return s16(len(body)) + s16(len(strs)) + body
SHOP = [(1, 2, 1), (1, 3, 1), (1, 5, 1), (1, 4, 1),                   # codes 0..9   screen 41 weapons
        (3, 1, 10), (3, 2, 10), (3, 4, 10), (3, 3, 1), (0, 0, 1), (0, 1, 1),  # 12..27 screen 41 ammo (index 4 shown
                                                                      # once weapon 9 is owned), wand, potions
        (7, 1, 1), (7, 2, 1), (7, 3, 1), (7, 4, 1),                   # 30..39 screen 42 armour ranks
        (2, 1, 1), (2, 2, 1), (2, 3, 1), (2, 4, 1),                   # 42..51 screen 43 spells
        (0, 2, 1), (0, 3, 1), (0, 4, 1), (0, 5, 1), (0, 6, 1), (0, 7, 1), (0, 8, 1), (0, 9, 1),
        (0, 10, 1), (0, 11, 1), (0, 12, 1)]                           # 54..84 screen 44 potions
num = [short_table([])] * 24
# ---- BattleState (slots 0..3) ----------------------------------------------------------------------------
ATTACKS = [  # minDmg, maxDmg, minRange, maxRange, hit%, ammoType, ammoCost, armour%, slot, minReach
    (3, 6, 1, 1, 50, 0, 0, 100, 0, 1),    # 0  fists
    (5, 8, 1, 4, 45, 1, 1, 100, 1, 1),    # 1  sling (starting weapon; ammo 1 regenerates)
    (7, 11, 1, 1, 50, 0, 0, 100, 2, 1),   # 2  sword
    (9, 13, 1, 1, 45, 0, 0, 100, 3, 1),   # 3  mace
    (7, 12, 2, 6, 45, 2, 1, 100, 4, 2),   # 4  bow
    (10, 15, 2, 6, 45, 2, 1, 100, 5, 2),  # 5  crossbow
    (12, 18, 1, 5, 50, 3, 1, 100, 6, 1),  # 6  fire wand
    (14, 20, 1, 5, 50, 3, 2, 100, 7, 1),  # 7  ice wand
    (8, 12, 1, 1, 40, 0, 0, 100, 8, 1),   # 8  special (BattleCreature rules for 8)
    (16, 24, 2, 6, 50, 4, 1, 100, 9, 2),  # 9  lightning
    (20, 30, 1, 6, 55, 1, 3, 100, 10, 1), # 10 holy (only weapon against status 15)
    (3, 5, 1, 1, 60, 0, 0, 100, 11, 1),   # 11 bite
    (5, 8, 1, 1, 60, 0, 0, 100, 12, 1),   # 12 claw
    (7, 10, 1, 1, 60, 0, 0, 100, 13, 1),  # 13 maul
    (8, 12, 1, 5, 70, 0, 0, 100, 14, 2),  # 14 charge
    (4, 6, 2, 5, 60, 0, 0, 100, 15, 2),   # 15 spit
    (5, 8, 2, 6, 60, 0, 0, 100, 16, 2),   # 16 arrow
    (6, 9, 2, 6, 65, 0, 0, 100, 17, 2),   # 17 bolt
    (8, 12, 1, 1, 60, 0, 0, 100, 18, 1),  # 18 crush
    (0, 0, 1, 8, 100, 0, 0, 100, 19, 1),  # 19 devour (special)
    (5, 8, 1, 1, 65, 0, 0, 100, 20, 1),   # 20 sting
    (0, 0, 1, 8, 100, 0, 0, 100, 21, 1),  # 21 raise (special)
    (7, 10, 1, 1, 60, 0, 0, 100, 22, 1),  # 22 slash
    (6, 9, 2, 5, 55, 0, 0, 100, 23, 2),   # 23 rock
    (9, 14, 1, 3, 75, 0, 0, 100, 24, 1),  # 24 breath
    (8, 12, 1, 3, 60, 0, 0, 100, 25, 1),  # 25 acid
    (9, 13, 1, 1, 65, 0, 0, 100, 26, 1),  # 26 fangs
    (10, 14, 1, 1, 65, 0, 0, 100, 27, 1), # 27 talons
    (10, 15, 1, 2, 65, 0, 0, 100, 28, 1), # 28 venom
    (9, 14, 1, 1, 70, 0, 0, 100, 29, 1),  # 29 chill touch
    (12, 18, 1, 1, 60, 0, 0, 100, 30, 1), # 30 smash
    (9, 13, 1, 2, 65, 0, 0, 100, 31, 1),  # 31 spear
    (11, 16, 2, 6, 65, 0, 0, 100, 32, 2), # 32 fireball
    (10, 15, 2, 6, 65, 0, 0, 100, 33, 2), # 33 frost
    (14, 20, 1, 1, 70, 0, 0, 100, 34, 1), # 34 boss strike
    (12, 18, 1, 6, 70, 0, 0, 100, 35, 1), # 35 boss blast
    (0, 0, 1, 8, 100, 0, 0, 100, 36, 1),  # 36 summon (special)
    (0, 0, 1, 8, 100, 0, 0, 100, 37, 1)]  # 37 raise (special)
num[0] = byte_table([v for a in ATTACKS for v in a])                       # 380 bytes: BattleState.battleData
MONSTERS = [  # per monster kind 0..15: maxHp, attack(evasion), defense(strength), speed(accuracy)
    (12, 8, 12, 8), (20, 10, 16, 10), (16, 10, 14, 10), (24, 9, 18, 9),
    (26, 8, 20, 8), (18, 12, 12, 12), (20, 12, 16, 12), (30, 8, 22, 10),
    (24, 12, 18, 12), (22, 10, 18, 10), (26, 11, 20, 11), (28, 12, 20, 12),
    (40, 10, 24, 12), (30, 14, 20, 14), (50, 10, 26, 12), (200, 14, 28, 16)]
# record kind*3+variant: status (= kind, the BattleCreature type), maxHp, attack, defense, speed
num[1] = short_table([v for t, (hp, at, de, sp) in enumerate(MONSTERS) for c in range(3)
                      for v in (t, hp * (2 + c) // 2, at + 2 * c, de + 2 * c, sp + 2 * c)])  # 48 x 5: templates
CHOICE = [  # per kind: primary attack id, secondary attack id (0 = none), chance 0..255 of the primary
    (11, 0, 255), (14, 12, 160), (12, 16, 128), (13, 0, 255), (18, 0, 255), (17, 0, 255),
    (20, 0, 255), (24, 13, 128), (22, 23, 160), (25, 0, 255), (26, 15, 128), (27, 16, 160),
    (28, 32, 128), (29, 0, 255), (30, 33, 128), (34, 35, 128)]
num[2] = byte_table([v for ch in CHOICE for c in range(3) for v in ch])    # 48 x 3 (255 stored as 0xFF): attackChoiceFor
num[3] = short_table([64, 192, 512, 384, 256, 320])  # BattleState.thresholds, world units (squared on load)
num[11] = byte_table([v for t in SHOP for v in t])                    # 87 bytes
num[12] = short_table([10 + 5 * i for i in range(len(SHOP))])         # 29 prices
num[13] = byte_table([0, -1, 1, 0, 0, 1, -1, 0])                      # 4 neighbours (dx,dy)
num[14] = byte_table([1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1, 0, -1, 1, -1])  # 8 neighbours
num[15] = short_table([64, 96, 128, 192])                             # by health class 0..3
num[16] = short_table([10] * 60)                                      # 3 dist x 4 health x 5 actions
num[18] = short_table([v for n in range(40) for v in (2 * n, 20 + 10 * n)])  # armour (absorption, points)
num[19] = byte_table([0, 1] * 8)                                      # particle (first frame, count>0)
# StringUtil.angleAt (table 21) turns the angle byte of an op 54 camera keyframe into an angle
# (GameWorld.buildAnimTable): identity. The bitmap font has a fixed 8-pixel advance (MainCanvas), not this table.
num[21] = short_table(list(range(256)))
wr('tables.bin', tables_file(num))

# ---------------------------------------------------------------- per-language texts
HELP_PAGES = {   # tables_XX.bin table 9 (MenuBuilder.showPage): '|' = line break, '=' = centred line
    0: '=Page 0|Unused help page.', 1: '=Page 1|Unused help page.', 2: '=Page 2|Unused help page.',
    3: 'A dungeon game.|All texts, maps and|pictures are simple|placeholders.',
    4: '=Controls|Up: step ahead.|Down: step back.|Left, right: turn.|Fire: use or attack.|'
       'Star, hash: change weapon.|Soft keys: menu, map.',
    5: '=Page 5|Unused help page.',
    6: '=Fighting|Face a monster and|press fire to attack.|Then the monsters|take their turn.|'
       'Kill them for XP.',
    7: '=Tips|Read the signs.|Step on odd tiles.|Save often.',
    8: '=Items|Walk over items to|pick them up. Use|them from the items|page of the menu.|'
       'Buy more in the shop.',
    9: '=More games|Find more games on|the web site.'}
LEVEL_NAMES = ['Cellar', 'Halls', 'Crypt', 'Level 4', 'Mines', 'Caves', 'Vault', 'Arena', 'The end']

def lang_tables(lc):
    t = [string_table([])] * 24
    t[9] = string_table([HELP_PAGES[i] for i in range(10)])
    t[10] = string_table(LEVEL_NAMES)                                              # level names
    t[20] = string_table(['Alert: who goes there?', 'Alert: a noise!', 'Alert: intruder!'])  # alert bubbles
    t[22] = string_table(['Exit to level %d' % (i + 1) for i in range(8)] + ['Exit is open'])  # exit labels
    t[23] = string_table(['Area %d' % (i + 1) for i in range(9)])                  # short level titles
    return tables_file(t)

# ---------------------------------------------------------------- base_XX.str (StringResources ids)
BASE = {
    0: 'Game loaded', 2: 'Loading...', 3: 'Restart...', 6: 'Saving...', 7: 'Good luck!',
    8: 'About', 9: 'More games', 12: 'Bonus levels', 15: 'Select level', 16: 'Counter 2',
    17: 'Stat counter 2', 18: 'Continue', 20: 'Hints', 21: 'Hints shown', 22: 'Mana', 23: 'Magic points',
    24: 'Turns boosted', 25: 'Exit', 26: 'Sword', 27: 'Bodies', 28: 'Bodies gone', 29: 'Boosted',
    31: 'Gold spent', 32: 'Coins spent', 33: 'New game', 35: 'Crossbow', 36: 'Help',
    37: 'Settings saved', 40: 'Game complete', 41: 'Message 10', 42: 'Start a new game?|Saves are lost.',
    43: 'Exit the game?', 44: 'Visit the web|for more games?', 45: 'Load saved game?',
    46: 'Well done!', 47: 'Restart level?', 49: 'Kills', 50: 'Monsters killed', 51: 'Normal',
    52: 'No spell active', 53: 'Buy %1?', 54: 'Level complete', 55: 'Enable sound?', 56: 'Use %1?',
    57: 'No', 58: 'None', 60: 'Dungeon game', 61: 'Off', 62: 'On', 63: 'Options', 64: 'Ice wand',
    66: 'Rank: ', 67: 'Score: ', 68: 'Quit to the menu?', 69: 'This level', 70: 'Secrets',
    71: 'Secrets found', 72: 'Defense', 73: 'Blocks damage', 74: 'Time', 75: 'Time on level',
    76: 'Total play time', 77: 'Gold won', 78: 'Coins collected', 79: 'Character', 81: 'Turns',
    82: 'Turns on level', 83: 'Total turns', 85: 'About', 86: 'Mace', 90: 'XP',
    91: 'XP on this level', 93: 'Yes',
    98: '%1 grows stronger!', 100: 'A trap hurts you!', 101: 'No room for %1.',
    115: 'Attack +%1|', 118: '%1 clicks.', 119: '%1 runs away!', 126: '%1 tries to flee.',
    127: 'You find:|', 128: 'Area cleared!', 131: 'You found the %3.', 132: '%1 coins',
    133: 'Gold: %1', 134: 'Got %1', 135: '%1 coin', 136: '%1 coins', 137: 'It is empty.',
    138: '%1 is back to full health.', 139: 'Cheat: full health', 141: 'Well done!',
    142: '%1 wakes in %2 turn.', 143: '%1 wakes in %2 turns.', 145: 'This exit is locked.',
    148: 'You reached level %1!|', 150: '%1 gives up. %2', 151: 'You are healthy.', 152: 'Max HP +%1|',
    170: '%1 hits %2.', 171: '%1 is blocked.', 175: '%1 is stunned. %2', 177: 'Defense +%1|',
    183: 'It sleeps.', 185: 'Cheat: all items',
    193: 'Novice', 194: 'You made it out. Try to be faster next time.',
    195: 'Fighter', 196: 'A good run through the dungeon.',
    197: 'Hero', 198: 'A fine adventure. Few do better.',
    199: 'Legend', 200: 'A perfect run!',
    201: 'Help', 203: 'Back',
    204: 'You hit %1 for %2.', 205: 'Critical! %1 takes %2.', 206: 'You miss %1.',
    207: '%1 is out of range.', 208: 'No effect on %1.', 209: '%1 dies.', 210: '%1 misses you.',
    211: '%1 calls for help!', 212: 'Damage %1 to %2|Range %3 to %4|Accuracy %5%%',
    213: 'Protection %1|Points %2/%3',
    218: '%1 cleared: %2|Bonus: %3 XP', 219: 'All found in %1!|Bonus: %2 XP',
    220: 'Levels done', 221: 'Totals', 222: 'Final stats',
    225: 'CREDITS||Game code: the team.|Data: placeholders.|Font: X11 misc 6x12.||Thanks for playing!',
}
# ids >= 226 read by the StringResources getters
EXTRA = {
    226: 'Error ', 227: "We're sorry, an error has occurred. Please try starting the application again.||Error Details:|",
    228: 'You lose %1 HP.', 229: 'You gain %1 experience.', 230: 'Speed +%1|', 231: '%1 HP restored.',
    232: '%1 hits you for %2 damage.', 233: 'You take %1 damage.', 234: 'Health critical!', 235: 'Health low!',
    236: 'Not enough ammunition!', 237: 'Note added to the log.', 238: 'You are pushed aside!',
    239: 'Nothing happens, you are fully restored.',
    240: 'Speed', 241: 'How fast you act.', 242: 'Gold', 243: 'Money to spend in shops.',
    244: 'Level', 245: 'Your experience level.', 246: 'Experience', 247: 'Experience points gathered.',
    248: 'Next level', 249: 'Experience needed for the next level.', 250: 'Attack', 251: 'Your fighting strength.',
    252: 'Health', 253: 'Current and maximum health.', 254: 'Level reached.', 255: 'Secrets', 256: 'Secrets found.',
}
# the main menu labels in each language, so that a language change shows in the menu
MENU_LANG = {'es': {33: 'Nueva partida', 63: 'Opciones', 36: 'Ayuda', 8: 'Acerca de', 9: 'Mas juegos', 25: 'Salir'},
             'de': {33: 'Neues Spiel', 63: 'Optionen', 36: 'Hilfe', 8: 'Info', 9: 'Mehr Spiele', 25: 'Ende'},
             'fr': {33: 'Nouvelle partie', 63: 'Options', 36: 'Aide', 8: 'A propos', 9: 'Autres jeux', 25: 'Quitter'},
             'it': {33: 'Nuova partita', 63: 'Opzioni', 36: 'Aiuto', 8: 'Info', 9: 'Altri giochi', 25: 'Esci'}}
def base_texts(lc='en'):
    n = max([225] + list(EXTRA)) + 1
    strs = []
    for i in range(n):
        s = MENU_LANG.get(lc, {}).get(i, EXTRA.get(i, BASE.get(i, 'Text %d' % i)))
        strs.append(check_text(s, 'base %d' % i))
    return strs
def base_str(lc):
    strs = base_texts(lc)
    return u16(len(strs)) + b''.join(u16(len(s)) + s.encode('latin-1') for s in strs)

# ---------------------------------------------------------------- entities_XX.bin (ResourceTable)
ABILITIES = [('Heal potion', 'Heals 40 HP.'), ('Big heal', 'Heals 80 HP.'), ('Shield brew', 'Defense up for a while.'),
             ('Power brew', 'Attack up for a while.'), ('Speed brew', 'Speed up for a while.'),
             ('Slow scroll', 'Time runs slow.'), ('Cure scroll', 'Cures poison.'),
             ('Regen brew', 'Heals a bit each turn.'), ('Elixir', 'Heals and boosts all.'),
             ('Stone skin', 'A strong shield.'), ('Ward scroll', 'Wards off magic.'),
             ('Rage brew', 'Rage: more attacks.'), ('Energy cell', 'Restores energy.')]
WEAPONS = ['Fists', 'Sling', 'Sword', 'Mace', 'Bow', 'Crossbow', 'Fire wand', 'Ice wand', 'Whip',
           'Lightning', 'Holy staff', 'Weapon 11', 'Weapon 12']       # BattleState records 0..10
SPELLS = ['Normal', 'Fire', 'Ice', 'Storm', 'Healing', 'Spell 5', 'Spell 6', 'Spell 7', 'Spell 8', 'Spell 9',
          'Spell 10', 'Spell 11', 'Spell 12']
AMMO = ['No ammo', 'Stones', 'Arrows', 'Charges', 'Sparks'] + ['Ammo %d' % i for i in range(5, 13)]  # resourceLevels
RANKS = ['Rank %d' % i for i in range(13)]
KEYS = ['Old key', 'Map scroll', 'Lamp'] + ['Item %d' % i for i in range(3, 13)]
HINTS = {2: 'You learned a new spell. Pick it on the spells page.', 5: 'The monsters are alert now!',
         8: 'You feel better.', 9: 'Coins buy things in the shop.', 10: 'New entry in the log.',
         21: 'Intro 1: find the way out.', 22: 'Intro 2: monsters wait below.',
         23: 'You can not do that here.'}
def entities(lc):
    strs = ['?']
    def S(txt):
        strs.append(check_text(txt, 'entity')); return len(strs) - 1
    E = []   # (typeCode, title, name, description, category, kind, variant)
    def add(key, title, name, desc, a, b, c): E.append((key, S(title), S(name), S(desc), a, b, c))
    # typeCode = map object type that spawns the entity; 0 = never placed (no map object has type 0)
    add(0, 'Wall', 'wall', 'A wall.', 0, 0, 0)                     # spritePool[0] cell blocker, findEntry(0,0)
    add(0, 'You', 'you', 'The player.', 1, 0, 0)                   # spritePool[1] player, findEntry(1,0)
    add(0, 'Thing', 'thing', 'Something.', 12, 0, 0)               # findEntry(12,0): flagged objects
    add(0, 'Device', 'device', 'A device.', 13, 0, 0)              # findEntry(13,0): codes 168/182
    add(T_GOBLIN, 'Goblin', 'goblin', 'A small green monster.', 2, 0, 0)      # monster, templates[0]
    add(T_ORC, 'Orc', 'orc', 'A big brown monster.', 2, 0, 1)                 # monster, templates[1]
    add(0, 'Dead goblin', 'dead goblin', 'A goblin corpse.', 9, 0, 0)         # corpse: findEntry(9,0,0)
    add(0, 'Dead orc', 'dead orc', 'An orc corpse.', 9, 0, 1)
    for i, lv in enumerate(MAP_LEVELS):                                        # signs (shown boxed when faced)
        add(T_SIGN + i, SIGN_TEXT[lv], 'sign', 'A sign.', 7, 2, i)
    add(T_EXIT, 'Exit portal', 'exit', 'Step in to leave.', 15, 0, 0)          # level exit, op 58 in its cell
    add(T_CHEST, 'Chest', 'chest', 'A wooden chest. Use it.', 7, 3, 0)         # chest: op 80 + op 47 in its cell
    add(0, 'Crate', 'crate', 'A crate.', 3, 0, 0)                              # container/decor (not placed)
    add(T_LEVER_ON, 'Lever (up)', 'lever', 'A lever.', 14, 1, 0)               # switches (GameWorld.setSwitch)
    add(T_LEVER_OFF, 'Lever (down)', 'lever', 'A lever.', 14, 2, 0)
    add(205, 'Switch (on)', 'switch', 'A switch.', 14, 1, 1)
    add(204, 'Switch (off)', 'switch', 'A switch.', 14, 2, 1)
    add(T_COINS, 'Coins', 'coins', 'Gold coins.', 6, 4, 0)                    # coins: placed (op 47) or dropped
    for i, (n, d) in enumerate(ABILITIES):                                     # potions: pick-up, shop, inventory
        add(T_ABILITY + i, n, n.lower(), d, 6, 0, i)
    for i, n in enumerate(WEAPONS):
        add(T_WEAPON if i == 2 else 0, n, n.lower(), 'Weapon: %s.' % n.lower(), 6, 1, i)
    for i, n in enumerate(SPELLS):
        add(0, n, n.lower(), 'Spell: %s.' % n.lower(), 6, 2, i)
    for i, n in enumerate(AMMO):
        add(0, n, n.lower(), 'Ammo: %s.' % n.lower(), 6, 3, i)
    for i, n in enumerate(RANKS):
        add(0, n, n.lower(), 'Armour rank %d.' % i, 6, 7, i)
    for i, n in enumerate(KEYS):
        add(T_KEY if i == 0 else 0, n, n.lower(), 'A useful thing.', 6, 8, i)
    for h in range(24):                                                        # hints: the description is shown
        add(0, 'Hint %d' % h, 'hint', HINTS.get(h, 'Hint %d: keep going.' % h), 7, 7, h)
    high_codes_from = len(E)
    add(19, 'Door', 'door', 'A door. Use it to open.', 5, 2, 0)                # line tex 19 -> code 257+19
    add(18, 'Locked door', 'locked door', 'It is locked.', 5, 1, 0)           # line tex 18 -> code 257+18
    sb = b''.join(s.encode('latin-1') + b'\0' for s in strs)
    out = s16(len(E)) + s16(high_codes_from) + s16(len(strs)) + s16(len(sb)) + sb
    out += b''.join(u8(e[0]) for e in E)
    for k in (1, 2, 3): out += b''.join(s16(e[k]) for e in E)
    for k in (4, 5, 6): out += b''.join(s8(e[k]) for e in E)
    return out

# ---------------------------------------------------------------- menus_XX.bin (MenuBuilder screens)
NONE = 255
def menus(lc):
    strs = []
    def S(t):
        if t is None: return NONE
        check_text(t, 'menu')
        if t not in strs: strs.append(t)
        return strs.index(t)
    def it(label, ident=0, style=0, value=None, extra=None):   # entry: label, value, extra, id, style
        return (S(label), S(value), S(extra), ident, style)
    def title(t): return it('=' + t, 0, 9)                      # centred, not selectable
    def gap(): return (NONE, NONE, NONE, 0, 1)                   # empty row
    def message(text): return [it(text, 0, 9), gap(), it('OK', 0, 8)]
    SC = []   # (screen, mode, returnPage (254 = -1, 255 = keep), entries)
    SC.append((2, 3, 1, [it('Back', 0, 8), it('Controls', 1, 8), it('Fighting', 2, 8), it('Items', 3, 8),
                         it('Tips', 4, 8), it('Credits', 5, 8)]))                       # help menu (item index)
    SC.append((11, 3, 1, [it('Continue', 0, 8), it('New game', 1, 8), it('Back', 2, 8)]))
    SC.append((13, 4, 254, [it('Continue', 0, 8)]))                                     # after the stats rows
    SC.append((16, 8, 254, [title('Rating'), gap(), it('Score', 0, 9), it('Rank', 0, 9)]))  # rows 2,3 rewritten
    SC.append((18, 1, 254, [title('Paused'), it('Resume', 0, 8), it('Quit', 1, 8)]))
    SC.append((19, 1, 255, [title('Quit game?'), it('Save, quit', 0, 8), it('Quit', 1, 8), it('Back', 2, 8)]))
    SC.append((20, 1, 0, [title('Game menu'), it('Items', 40, 0, None, 'Weapons, potions, shop'),
                          it('Shop', 41, 0, None, 'Buy with gold'), it('Save', 0, 0, None, 'Save the game'),
                          it('Load', 0, 0, None, 'Load the saved game'), it('Map', 0, 0, None, 'Show the map'),
                          it('Stats', 21, 0, None, 'Your stats'), it('Options', 22, 0, None, 'Sound and more'),
                          it('Help', 23, 0, None, 'How to play'), it('Log', 30, 0, None, 'Your notes'),
                          it('Quit', 26, 0, None, 'Leave the game'),
                          it('Restart', 35, 0, None, 'Restart the level'),
                          it('Resume', 0, 0, None, 'Back to play')]))                 # item 3 save, 4 load, 5 map, 10 quit
    SC.append((21, 1, 20, [it('Back', 20, 0)]))                                          # stats rows follow
    SC.append((22, 7, 1, [it('Back', 0, 0), it('Vibration', 1, 0), it('Sound', 2, 0), it('Language', 3, 0)]))
    SC.append((23, 1, 20, [it('Back', 20, 0), title('Help'), it('Controls', 0, 0), it('Fighting', 0, 0),
                           it('Items', 0, 0), it('Tips', 0, 0), it('Credits', 0, 0)]))
    SC.append((26, 5, 255, [title('Quit game?'), it('Save, quit', 0, 8), it('Quit', 1, 8), it('Back', 2, 8)]))
    SC.append((33, 5, 255, message('No saved game')))
    SC.append((34, 1, 254, [title('You died'), it('Load game', 0, 8), it('Restart', 1, 8), it('Quit', 2, 8)]))
    DBG = ['Back', 'Memory', 'Levels', 'Refresh', 'Level up', 'Give all', 'Show map', 'Lock', 'World',
           'Hints', 'Mute', 'Grid', 'Tile size', 'Labels', 'Stop draw', 'Skip draw', 'Span sort',
           'Poly sort', 'Order', 'Draw', 'Debug', 'Backdrop', 'Block draw', 'No tint']
    SC.append((36, 1, 255, [it(n, i, 0) for i, n in enumerate(DBG)]))                 # 24 items (item index)
    MEM = ['Total', 'Base', 'Used', 'Free', 'Max', 'Mark', 'Textures', 'Objects', 'Vertices', 'Nodes',
           'Texels', 'Obj cap', 'Palettes', 'Level', 'Heap', 'Load']
    SC.append((38, 1, 36, [it(n, 36, 0) for n in MEM]))                                # 16 items, values added
    SC.append((40, 1, 20, [it('Back', 20, 0), it('Weapons', 50, 0), it('Spells', 51, 0), it('Potions', 52, 0),
                           it('Other', 53, 0), it('Rank', 49, 0), it('Shop', 41, 0), it('Armour', 42, 0),
                           it('Spell shop', 43, 0), it('Potion shop', 44, 0)]))
    for s, t in ((41, 'Shop'), (42, 'Armour'), (43, 'Spell shop'), (44, 'Potion shop')):
        SC.append((s, 1, 40, [it('Back', 40, 0), title(t)]))                          # exactly 2, rows follow
    SC.append((46, 5, 255, message('Not enough gold')))
    SC.append((47, 5, 255, message('You have 99')))
    SC.append((49, 1, 20, [it('Back', 40, 0), title('Rank'), it('Your rank:', 0, 1), it('Rank', 49, 0)]))
    for s, t in ((50, 'Weapons'), (51, 'Spells'), (52, 'Potions'), (53, 'Other')):
        SC.append((s, 1, 40, [it('Back', 40, 0), title(t)]))                          # exactly 2, rows follow
    SC.append((55, 5, 255, message('Not now')))
    SC.append((56, 5, 255, message('No effect')))
    SC.append((57, 5, 255, message('Energy full')))
    for s in (58, 59, 60):
        SC.append((s, 1, 255, [title('Language')] + [it(LANG_NAMES[l], i + 1, 8) for i, l in enumerate(LANGS)]))
    hdr, ent, n = b'', b'', 0
    for sid, mode, ret, its in SC:
        assert n <= 255
        hdr += bytes([sid, mode, ret, n, len(its)])
        for e in its: ent += bytes(e); n += 1
    assert len(strs) <= 255
    sb = b''.join(s.encode('latin-1') + b'\0' for s in strs)
    return s16(len(SC)) + s16(n) + s16(len(strs)) + s16(len(sb)) + sb + hdr + ent

# ---------------------------------------------------------------- mapstrings_XX.bin (9 level slots)
def mapstrings(lc):
    levels = []
    for lv in range(1, 10):
        src = 5 if lv == 4 else lv          # level 4 shares level 5's map (MapRenderer.loadLevel)
        levels.append([check_text(s, 'map %d' % lv) for s in LEVELS[src]['strings']])
    hl, body, hdr = 6 * len(levels), b'', b''
    for strs in levels:
        hdr += u16(len(strs)) + u16(0) + u16(hl + len(body))
        body += b''.join(s.encode('latin-1') + b'\0' for s in strs)
    assert hl + len(body) <= 0xFFFF
    return hdr + body

for lc in LANGS:
    wr('base_%s.str' % lc, base_str(lc))
    wr('tables_%s.bin' % lc, lang_tables(lc))
    wr('entities_%s.bin' % lc, entities(lc))
    wr('menus_%s.bin' % lc, menus(lc))
    wr('mapstrings_%s.bin' % lc, mapstrings(lc))

# ---------------------------------------------------------------- images.idx / images0.bin (PNG <= 4096 bytes each)
# Bitmap font (image 1 = default/English, 17..20 = the other languages): 128x192, 16 x 16 cells of 8x12, the glyph
# of byte c in cell (c % 16, c / 16), white opaque pixels on transparent.  ASCII 32..126 are the glyphs of the
# public-domain X11 "6x12" misc-fixed font (6 bits per row, 12 rows, top row first, MSB = left column).
FONT_6X12 = (
    '000000000000000000000000 000000080808080800080000 000014141400000000000000 00000000143e14143e140000 '
    '0000081c2a281c0a2a1c0800 000000323204081026260000 000000102828102a241a0000 000008080800000000000000 '
    '000004080810101008080400 000010080804040408081000 000000082a1c081c2a080000 0000000008083e0808000000 '
    '000000000000000018183000 0000000000003e0000000000 000000000000000018180000 000000020404081010200000 '
    '0000000c12121212120c0000 0000000818080808081c0000 0000001c22020408103e0000 0000003e02040c02221c0000 '
    '000000040c14243e04040000 0000003e203c0202221c0000 0000000c10203c22221c0000 0000003e0204040808080000 '
    '0000001c22221c22221c0000 0000001c22221e0204180000 000000000018180018180000 000000000018180018183000 '
    '000000000408100804000000 00000000003e003e00000000 000000001008040810000000 0000001c2204080800080000 '
    '0000001c222e2a2e201c0000 0000001c22223e2222220000 0000003c12121c12123c0000 0000001c22202020221c0000 '
    '0000003c12121212123c0000 0000003e20203c20203e0000 0000003e20203c2020200000 0000001c22202026221c0000 '
    '0000002222223e2222220000 0000001c08080808081c0000 0000000e0404040424180000 000000222428302824220000 '
    '0000002020202020203e0000 00000022362a222222220000 0000002222322a2622220000 0000001c22222222221c0000 '
    '0000003c22223c2020200000 0000001c2222222a241a0000 0000003c22223c2824220000 0000001c22201c02221c0000 '
    '0000003e0808080808080000 0000002222222222221c0000 000000222222221414080000 000000222222222a2a140000 '
    '000000222214081422220000 000000222214080808080000 0000003e02040810203e0000 00001c101010101010101c00 '
    '000000201010080404020000 00001c040404040404041c00 000008142200000000000000 00000000000000000000003e '
    '000010080400000000000000 00000000001c021e221e0000 00000020203c2222223c0000 00000000001c2220221c0000 '
    '00000002021e2222221e0000 00000000001c223c201c0000 0000000c1210381010100000 00000000001c2222221e021c '
    '00000020203c222222220000 0000000800180808081c0000 00000002000602020202120c 000000202022243824220000 '
    '0000001808080808081c0000 0000000000342a2a2a2a0000 00000000002c322222220000 00000000001c2222221c0000 '
    '00000000003c2222223c2020 00000000001e2222221e0202 00000000002c322020200000 00000000001e201c023c0000 '
    '00000008083e080808060000 0000000000222222261a0000 000000000022222214080000 000000000022222a2a140000 '
    '000000000022140814220000 000000000022222214081020 00000000003e0408103e0000 000004080808100808080400 '
    '000008080808080808080800 000010080808040808081000 0000000000122a2400000000 '
).split()
assert len(FONT_6X12) == 95
def glyph_rows(c):
    """12 rows of 8-bit masks (bit 7 = left column) for byte c (MainCanvas draws a fixed 8-pixel advance)"""
    if 32 <= c <= 126:
        h = FONT_6X12[c - 32]; return [int(h[2 * i:2 * i + 2], 16) << 2 for i in range(12)]
    rows = [0] * 12
    if c == 127: rows[9] = 0b10101000                                 # ellipsis (TextWrapper cut-off)
    elif c == 128: rows[6] = 0b11111111                               # rule / padding (padCentered, headers)
    elif c == 137: rows[6] = 0b11111111                               # strike-through drawn over a disabled row
    elif c == 133: rows[3:9] = [0b01010000, 0b11111000, 0b11111000, 0b01110000, 0b00100000, 0]   # heart: health
    elif c == 134: rows[2:10] = [0b00100000, 0b00100000, 0b01110000, 0b01110000, 0b11111000, 0b11111000,
                                 0b01110000, 0]                       # drop: mana
    elif c == 135: rows[2:11] = [0b10000000, 0b11000000, 0b11100000, 0b11110000, 0b11111000, 0b11110000,
                                 0b11100000, 0b11000000, 0b10000000]  # current-item marker
    elif 129 <= c <= 136:                                             # code prompt digits '0'+80: inverse digits
        d = glyph_rows(ord('0') + c - 128)
        rows = [0] + [(~d[i]) & 0b11111000 for i in range(1, 11)] + [0]
    elif c >= 138: rows[3:10] = [0b11111000] + [0b10001000] * 5 + [0b11111000]  # other bytes: a box
    return rows
def png_chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
def png(w, h, fn):
    raw = b''.join(b'\0' + b''.join(bytes(fn(x, y)) for x in range(w)) for y in range(h))
    return b'\x89PNG\r\n\x1a\n' + png_chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) + \
        png_chunk(b'IDAT', zlib.compress(raw, 9)) + png_chunk(b'IEND', b'')
def png_mask(w, h, on):
    """2-colour palette PNG: index 1 = opaque white where on(x, y), index 0 = transparent"""
    raw = b''.join(b'\0' + bytes(1 if on(x, y) else 0 for x in range(w)) for y in range(h))
    return b'\x89PNG\r\n\x1a\n' + png_chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0)) + \
        png_chunk(b'PLTE', bytes((0, 0, 0, 255, 255, 255))) + png_chunk(b'tRNS', bytes((0, 255))) + \
        png_chunk(b'IDAT', zlib.compress(raw, 9)) + png_chunk(b'IEND', b'')
FONT_ROWS = [glyph_rows(c) for c in range(256)]
def font_on(x, y):
    c = (y // 12) * 16 + x // 8
    return (FONT_ROWS[c][y % 12] >> (7 - x % 8)) & 1
def text_on(s, ox, oy):
    """on(x, y) for text s drawn with the font at (ox, oy), 6 px per character"""
    def on(x, y):
        i, cx, cy = (x - ox) // 6, (x - ox) % 6, y - oy
        if x < ox or not (0 <= cy < 12) or i >= len(s): return False
        return (FONT_ROWS[ord(s[i])][cy] >> (7 - cx)) & 1
    return on
WHITE, CLEAR = (255, 255, 255, 255), (0, 0, 0, 0)
def panel(w, h, bg, border, label=None, label_col=WHITE):
    t = text_on(label, (w - 6 * len(label)) // 2, (h - 12) // 2) if label else (lambda x, y: False)
    def fn(x, y):
        if t(x, y): return label_col
        if x in (0, w - 1) or y in (0, h - 1): return border
        return bg
    return fn
def cells(w, h, cw, ch, shape, col, bg=CLEAR):
    """a vertical strip of cw x ch cells; shape(k, x, y) -> bool for cell k"""
    return lambda x, y: col if shape(y // ch, x, y % ch) else bg
def arrow(k, x, y):   # hit-direction markers 12x12: 0 right, 1 left, 2 down
    if k == 0: return 2 <= x <= 9 and abs(y - 5.5) <= (x - 2) / 1.6
    if k == 1: return 2 <= x <= 9 and abs(y - 5.5) <= (9 - x) / 1.6
    return 2 <= y <= 9 and abs(x - 5.5) <= (9 - y) / 1.6
def icon(k, x, y):    # message-line icons 11x11: look, take, use, talk
    if k == 0: return 2 <= math.hypot(x - 5, y - 5) <= 4
    if k == 1: return 2 <= x <= 8 and 2 <= y <= 8
    if k == 2: return x == 5 or y == 5
    return abs(x - 5) + abs(y - 5) <= 4
def digit_cell(k, x, y):   # 10x13 cells with the digits 0..9
    if not (2 <= x < 8 and 0 <= y < 12): return False
    return (FONT_ROWS[ord('0') + k % 10][y] >> (7 - (x - 2))) & 1
IMAGES = {
    0: png(64, 32, panel(64, 32, (40, 30, 60, 255), (255, 200, 0, 255), 'LOGO')),          # splash / logo
    2: png(120, 56, panel(120, 56, (30, 30, 45, 255), (120, 120, 160, 255), 'DUNGEON')),    # menu background
    3: png(176, 80, panel(176, 80, (40, 20, 20, 255), (255, 200, 0, 255), 'DUNGEON GAME')),  # title
    4: png(100, 30, panel(100, 30, (20, 20, 20, 255), (200, 200, 200, 255), 'MENU')),       # title overlay
    5: png(16, 128, cells(16, 128, 16, 16, lambda k, x, y: math.hypot(x - 7.5, y - 7.5) <= 2 + k % 6, (255, 220, 120, 255))),  # particles
    6: png(16, 17, lambda x, y: (60 + 5 * y, 60 + 5 * y, 80 + 5 * y, 255) if y < 16 else (200, 200, 200, 255)),  # top strip tile
    7: png(10, 12, lambda x, y: WHITE if (y < 6 and abs(x - 4.5) <= 5 - y) or (y >= 6 and abs(x - 4.5) <= y - 6) else CLEAR),  # hint arrows
    8: png(176, 30, panel(176, 30, (30, 30, 40, 255), (150, 150, 170, 255))),               # bottom HUD bar
    9: png(44, 130, cells(44, 130, 16, 16, lambda k, x, y: math.hypot(x - 7.5, y - 7.5) <= 6, (120, 200, 255, 255))),
    10: png(44, 22, lambda x, y: (30, 30, 40, 255) if 0 < y < 21 else (150, 150, 170, 255)),   # HUD filler tiles
    11: png(44, 130, cells(44, 130, 11, 11, icon, WHITE)),                                     # message icons
    12: png(44, 130, cells(44, 130, 12, 12, arrow, (255, 60, 60, 255))),                       # hit arrows
    13: png(44, 130, cells(44, 130, 10, 13, digit_cell, (255, 230, 90, 255))),                 # type icons
    14: png(22, 22, lambda x, y: WHITE if 7 <= math.hypot(x - 10.5, y - 10.5) <= 9 or (x == 10 and 4 <= y <= 10) or (y == 10 and 10 <= x <= 15) else CLEAR),  # speed
    15: png(7, 4, lambda x, y: WHITE if abs(x - 3) <= 3 - y else CLEAR),                    # "more" marker
    16: png(8, 8, lambda x, y: (255, 220, 0, 255) if abs(y - 3.5) <= (7.5 - x) / 2 else CLEAR),  # menu cursor (points right)
}
FONT_PNG = png_mask(128, 192, font_on)
for i in (1, 17, 18, 19, 20): IMAGES[i] = FONT_PNG
blobs = []
for i in range(21):
    assert len(IMAGES[i]) <= 4096, (i, len(IMAGES[i]))
    blobs.append(IMAGES[i])
write_packed('images', 'images.idx', [blobs])

# ---------------------------------------------------------------- audio.idx / audio0.bin (MIDI)
def midi(note, n, loop=False):
    ev = b''
    for k in range(n):
        ev += b'\x00\x90' + bytes([note + 2 * k, 96]) + b'\x30\x80' + bytes([note + 2 * k, 0])
    trk = b'\x00\xc0\x00' + ev + b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk
AUD = [midi(48 + 2 * i, 8) for i in range(7)] + [midi(40, 1), midi(72, 1), midi(60, 4), midi(55, 12)]
write_packed('audio', 'audio.idx', [AUD])
print('written to', OUT)
