#!/usr/bin/env python3
"""Writes the game's placeholder data into src/main/assets/240x320/.

Every file is made from the formats that the engine's own readers parse (S240x320 package):
packs (GameEngine.openArchive / seekChunk / decompressData), string packs (loadChunk /
readChunkHeader), tagged objects (readObject), sprites (BitmapFont2.loadFromBytes), glyph fonts
(BitmapFont.load), record tables and levels (the record loops of the level, layer, table and map
loaders). Art is plain solid shapes, text entries only say which entry they are, sounds are
short tones. Run from the repository root:  python3 tools/datagen/datagen.py
"""
import colorsys
import lzma
import os
import random
import struct
import sys
import zlib

OUT = os.path.join("src", "main", "assets", "240x320")

# Placeholder counts, taken from the indexes the code uses.
LANGUAGES = ["EN", "DE", "FR", "SP", "IT", "BR", "PT", "TR", "RU", "PL", "SC"]
STRING_COUNT = 420          # menu tables name string ids up to 417
LEVEL_COUNT = 120           # loadLevelInfo opens "/6" .. "/125"
SOUND_COUNT = 33            # SoundMixer holds 33 sound slots
SPRITE_FRAMES = 200         # frame ids go up to 154 (sprites[6]); frame ids are bytes
SPRITE_ANIMS = 48
SPRITE_MODULES = 16
SPRITE_PALETTES = 8         # palettes are picked with setFrame(0..7) and setFrame(random % 6)
CELL = 28                   # board cells are 30 pixels apart

LZMA_FLAG = 127             # a flag byte of 127 or more marks an LZMA entry (flag - 127 is kept)


# ---------------------------------------------------------------------------------------------
# Little-endian helpers

def u8(v):
    return struct.pack("<B", v & 0xFF)


def s8(v):
    return struct.pack("<b", v)


def u16(v):
    return struct.pack("<H", v & 0xFFFF)


def u32(v):
    return struct.pack("<I", v & 0xFFFFFFFF)


# ---------------------------------------------------------------------------------------------
# Packs

def lzma_entry(data):
    """LZMA "alone" stream: props, dictionary size, 8-byte unpacked size, range-coded data.

    The engine's decoder reads the low 4 bytes of the size and supports lc+lp tables of
    768 << (lc + lp) probabilities; lc 3, lp 0, pb 2 are the usual values (props byte 93).
    """
    filters = [{"id": lzma.FILTER_LZMA1, "preset": 6, "dict_size": 1 << 16,
                "lc": 3, "lp": 0, "pb": 2}]
    packed = bytearray(lzma.compress(bytes(data), format=lzma.FORMAT_ALONE, filters=filters))
    # liblzma writes "size unknown" (all 0xFF); the engine needs the real size.
    packed[5:13] = struct.pack("<Q", len(data))
    return bytes(packed)


def pack(entries):
    """An archive with one chunk: u16 file count, u16 chunk count, u16 first file id per chunk,
    (files + 1) u32 absolute offsets, then each file as a flag byte and its data.

    entries: list of (flag, data, compress)."""
    count = len(entries)
    header_len = 2 + 2 + 2 + 4 * (count + 1)
    bodies = []
    for flag, data, compress in entries:
        if compress:
            bodies.append(u8(LZMA_FLAG + flag) + lzma_entry(data))
        else:
            bodies.append(u8(flag) + bytes(data))
    out = bytearray(u16(count) + u16(1) + u16(0))
    pos = header_len
    for body in bodies:
        out += u32(pos)
        pos += len(body)
    out += u32(pos)
    for body in bodies:
        out += body
    return bytes(out)


def string_pack(table_id, strings):
    """String pack (readChunkHeader): table id byte, u32 count, count u32 end offsets, UTF-8."""
    data = bytearray()
    ends = []
    for s in strings:
        data += s.encode("utf-8")
        ends.append(len(data))
    out = bytearray(u8(table_id) + u32(len(strings)))
    for e in ends:
        out += u32(e)
    return bytes(out + data)


def short_array_object(values):
    """Tagged object (readObject): id 1 = short[], width nibble 1 = 16-bit values, bit 3 = 16-bit
    length."""
    out = bytearray(u8(0x10 | 0x08 | 1) + u16(len(values)))
    for v in values:
        out += struct.pack("<h", v)
    return bytes(out)


def records(recs):
    """Record tables of the level, layer, table and map loaders: four shorts (type, id, x, y),
    a count n, then n shorts."""
    out = bytearray()
    for rec in recs:
        head, payload = rec[:4], rec[4:]
        for v in list(head) + [len(payload)] + list(payload):
            out += struct.pack("<h", v)
    return bytes(out)


# ---------------------------------------------------------------------------------------------
# Colours

def hue_colour(k, p=0, value=0.95):
    """Colour k of palette p: consecutive k are 5/16 of the hue circle apart, palettes shift
    the hue by 3/16, so kinds and palettes both stay apart."""
    h = ((k * 5 + p * 3) % 16) / 16.0
    v = value if k % 2 == 0 else value * 0.8
    r, g, b = colorsys.hsv_to_rgb(h, 0.8, v)
    return 0xFF000000 | int(r * 255) << 16 | int(g * 255) << 8 | int(b * 255)


# ---------------------------------------------------------------------------------------------
# Sprites (BitmapFont2.loadFromBytes)

FLAG_PIXELS = 0x1000000     # palettes and module pixel data follow the animations
PALETTE_ARGB8888 = 0x8888   # 32-bit ARGB palette entries
ENCODING_I8 = 22018         # one palette index per pixel byte


def sprite(modules, frames, anims, palettes):
    """modules: (w, h, index bytes); frames: lists of (module, dx, dy, flags);
    anims: lists of (frame, time, dx, dy, flags); palettes: lists of ARGB of one size."""
    out = bytearray(u16(0x03DF) + u32(FLAG_PIXELS) + u16(len(modules)))
    for w, h, _ in modules:
        out += u8(0) + u8(w) + u8(h)
    fmods = [fm for fr in frames for fm in fr]
    out += u16(len(fmods))
    for m, dx, dy, fl in fmods:
        out += u8(m) + s8(dx) + s8(dy) + u8(fl)
    out += u16(len(frames))
    start = 0
    for fr in frames:
        out += u8(len(fr)) + u16(start)
        start += len(fr)
    for fr in frames:
        # frame rectangle x, y, w, h as signed bytes
        xs = [dx for m, dx, dy, fl in fr if modules[m][0]] or [0]
        ys = [dy for m, dx, dy, fl in fr if modules[m][1]] or [0]
        x2 = [dx + modules[m][0] for m, dx, dy, fl in fr if modules[m][0]] or [0]
        y2 = [dy + modules[m][1] for m, dx, dy, fl in fr if modules[m][1]] or [0]
        x, y = min(xs), min(ys)
        out += s8(x) + s8(y) + u8(max(x2) - x) + u8(max(y2) - y)
    aframes = [af for an in anims for af in an]
    out += u16(len(aframes))
    for f, t, dx, dy, fl in aframes:
        out += u8(f) + u8(t) + s8(dx) + s8(dy) + u8(fl)
    out += u16(len(anims))
    start = 0
    for an in anims:
        out += u8(len(an)) + u16(start)
        start += len(an)
    size = len(palettes[0])
    out += u16(PALETTE_ARGB8888) + u8(len(palettes)) + u8(size & 0xFF)
    for pal in palettes:
        for c in pal:
            out += u32(c)
    out += u16(ENCODING_I8)
    for w, h, pixels in modules:
        assert len(pixels) == w * h
        out += u16(len(pixels)) + bytes(pixels)
    return bytes(out)


def solid_module(w, h, fill, border, label="", circle=False):
    """One solid rectangle (or disc) with a one-pixel border and a small dark label at its
    top-left, so that each piece of art says which sprite and module it is."""
    px = bytearray(w * h)
    cx, cy, r = (w - 1) / 2.0, (h - 1) / 2.0, min(w, h) / 2.0 - 0.5
    for y in range(h):
        for x in range(w):
            if circle:
                d = ((x - cx) ** 2 + (y - cy) ** 2) ** 0.5
                px[y * w + x] = 0 if d > r else (border if d > r - 1.2 else fill)
            else:
                edge = x == 0 or y == 0 or x == w - 1 or y == h - 1
                px[y * w + x] = border if edge else fill
    tx = (w - 4 * len(label) + 1) // 2 if circle else 2
    ty = (h - 5) // 2 if circle else 2
    for i, ch in enumerate(label):
        bits = glyph_bits(ch, 1)
        for y in range(5):
            for x in range(3):
                X, Y = tx + 4 * i + x, ty + y
                if bits[y][x] and 0 <= X < w and 0 <= Y < h:
                    px[Y * w + X] = border
    return (w, h, bytes(px))


LETTERS = "ABCDEFGHIJKLMNOP"


def shape_sprite(seed, label, w=CELL, h=CELL, modules=SPRITE_MODULES, frames=SPRITE_FRAMES,
                 anims=SPRITE_ANIMS, palettes=SPRITE_PALETTES, anim_lengths={}):
    """A placeholder sprite: module m is a solid rectangle of colour m labelled with the sprite
    and the module letter; frame f shows module f % modules at its top-left corner; animation a
    holds frame a twice. Palettes turn the hues, so states drawn with another palette differ."""
    border = modules + 1
    mods = [solid_module(w, h, 1 + m, border, label + LETTERS[m % 16]) for m in range(modules)]
    frs = [[(f % modules, 0, 0, 0)] for f in range(frames)]
    ans = [[(a % frames, 3, 0, 0, 0)] * anim_lengths.get(a, 2) for a in range(anims)]
    pals = []
    for p in range(palettes):
        pal = [0x00000000]
        pal += [hue_colour(k + seed, p) for k in range(modules)]
        pal.append(0xFF202020)
        pals.append(pal)
    return sprite(mods, frs, ans, pals)


# Gem kinds 0..5 are drawn from sprites 27..32 (drawCellIcon); each kind is a disc of its own
# colour with its number, brighter or darker in the other palettes.
GEM_COLOURS = [0xE02020, 0x20B040, 0x2060F0, 0xF0D020, 0xA040D0, 0xF08020]


def gem_sprite(kind, modules=4, frames=SPRITE_FRAMES, anims=SPRITE_ANIMS,
               palettes=SPRITE_PALETTES):
    mods = [solid_module(CELL, CELL, 1, 2, str(kind + 1), circle=True) for _ in range(modules)]
    # the board draws a gem at its cell's centre, so the disc is centred on the frame's origin
    frs = [[(f % modules, -(CELL // 2), -(CELL // 2), 0)] for f in range(frames)]
    ans = [[(a % frames, 3, 0, 0, 0), (a % frames, 3, 0, 0, 0)] for a in range(anims)]
    pals = []
    base = GEM_COLOURS[kind]
    for p in range(palettes):
        scale = (1.0, 0.75, 1.25, 0.6, 1.4, 0.5, 1.55, 0.4)[p % 8]
        rgb = [min(255, int(((base >> s) & 255) * scale)) for s in (16, 8, 0)]
        pals.append([0x00000000, 0xFF000000 | rgb[0] << 16 | rgb[1] << 8 | rgb[2], 0xFF101010])
    return sprite(mods, frs, ans, pals)


# ---------------------------------------------------------------------------------------------
# Glyphs: a 3x5 pixel font, rows top to bottom, bit 4 = left column, 1 = right column.

GLYPHS = {
    "0": "75557", "1": "26227", "2": "71747", "3": "71317", "4": "55711", "5": "74717",
    "6": "74757", "7": "71122", "8": "75757", "9": "75717",
    "A": "25755", "B": "65656", "C": "34443", "D": "65556", "E": "74647", "F": "74644",
    "G": "34553", "H": "55755", "I": "72227", "J": "11152", "K": "55655", "L": "44447",
    "M": "57755", "N": "65555", "O": "25552", "P": "65644", "Q": "25563", "R": "65655",
    "S": "34216", "T": "72222", "U": "55557", "V": "55552", "W": "55775", "X": "55255",
    "Y": "55222", "Z": "71247",
    ".": "00002", ",": "00024", ":": "02020", ";": "02024", "!": "22202", "?": "61202",
    "-": "00700", "+": "02720", "/": "11244", "(": "12221", ")": "42224", "'": "22000",
    '"': "55000", "%": "51245", "#": "57575", "*": "52725", "=": "07070", "<": "12421",
    ">": "42124", "_": "00007", "[": "64446", "]": "31113", "&": "25253", "@": "75747",
    "$": "36236", "|": "22222", "^": "25000", "~": "03600", "`": "42000", "{": "32623",
    "}": "62326", "\\": "44211",
}


def glyph_for(ch):
    if ch in GLYPHS:
        return ch
    if ch.upper() in GLYPHS:
        return ch.upper()
    return None


def glyph_bits(ch, scale):
    """Rows of booleans for a glyph at the given scale (3*scale wide, 5*scale high)."""
    rows = []
    for digit in GLYPHS[ch]:
        bits = int(digit)
        row = []
        for col in range(3):
            row += [bool(bits & (4 >> col))] * scale
        rows += [row] * scale
    return rows


FONT_CHARS = [chr(c) for c in range(33, 127) if chr(c) in GLYPHS]


def font_sprite(scale, colours):
    """A sprite font as BitmapFont2 reads it: frame 0 holds the metrics (first module's dx is
    the space advance, the dy of its first three modules give the baseline, line height and line
    gap), frame g is glyph g: an empty module whose dx is the advance, then the glyph module.
    Glyph 1 is the box used for characters without a glyph."""
    gw, gh = 3 * scale, 5 * scale
    advance = gw + 1
    mods = [(0, 0, b"")]                      # module 0: empty spacer
    box = bytearray()
    for y in range(gh + 1):
        for x in range(gw + 1):
            box.append(1 if x < gw and y < gh and (x in (0, gw - 1) or y in (0, gh - 1)) else 0)
    mods.append((gw + 1, gh + 1, bytes(box)))  # module 1: box
    for ch in FONT_CHARS:
        bits = glyph_bits(ch, scale)
        px = bytearray((gw + 1) * (gh + 1))
        for y in range(gh):
            for x in range(gw):
                if bits[y][x]:
                    px[y * (gw + 1) + x] = 1
                    # dark shadow one pixel down-right keeps text readable on light art
                    if px[(y + 1) * (gw + 1) + x + 1] == 0:
                        px[(y + 1) * (gw + 1) + x + 1] = 2
        for y in range(gh):
            for x in range(gw):
                if bits[y][x]:
                    px[y * (gw + 1) + x] = 1
        mods.append((gw + 1, gh + 1, bytes(px)))
    line = gh + 2
    frames = [[(0, advance, 0, 0), (0, 0, line, 0), (0, 0, line + 1, 0)],
              [(0, advance, 0, 0), (1, 0, 0, 0)]]
    for i in range(len(FONT_CHARS)):
        frames.append([(0, advance, 0, 0), (2 + i, 0, 0, 0)])
    anims = [[(0, 1, 0, 0, 0)]]
    pals = [[0x00000000, c, 0xFF000000] for c in colours]
    return sprite(mods, frames, anims, pals)


def char_map(buckets=64):
    """Char table for BitmapFont2.loadCharMap: bucket count, one (char, glyph) pair per bucket,
    then for crowded buckets: bucket, pair count, pairs. Lower case shares the upper case glyph;
    glyph 0 is the metrics frame, whose first advance is the space width."""
    pairs = [(32, 0)]
    for c in range(33, 127):
        g = glyph_for(chr(c))
        if g is not None:
            pairs.append((c, 2 + FONT_CHARS.index(g)))
    table = [[] for _ in range(buckets)]
    for c, g in pairs:
        table[c % buckets].append((c, g))
    out = [buckets]
    for b in range(buckets):
        out += list(table[b][0]) if table[b] else [-1, 1]
    for b in range(buckets):
        if len(table[b]) > 1:
            rest = table[b][1:]
            out += [b, len(rest)]
            for c, g in rest:
                out += [c, g]
    return out


def glyph_font(scale):
    """BitmapFont file: u16 glyph count, height, bits per pixel (1), then per glyph a u16 char,
    a width and (width * height >> 3) + 1 bytes, bit (i & 7) of byte i >> 3 for pixel i."""
    gw, gh = 3 * scale, 5 * scale
    width = gw + scale
    glyphs = []
    for c in range(33, 127):
        g = glyph_for(chr(c))
        if g is not None:
            glyphs.append((c, g))
    out = bytearray(u16(len(glyphs)) + u8(gh) + u8(1))
    for c, g in glyphs:
        bits = glyph_bits(g, scale)
        data = bytearray((width * gh >> 3) + 1)
        for y in range(gh):
            for x in range(gw):
                if bits[y][x]:
                    i = y * width + x
                    data[i >> 3] |= 1 << (i & 7)
        out += u16(c) + u8(width) + data
    return bytes(out)


# ---------------------------------------------------------------------------------------------
# Images and sounds

def png(width, height, pixel):
    """RGB PNG, one filter byte (0) per row; pixel(x, y) gives 0xRRGGBB."""
    raw = bytearray()
    for y in range(height):
        raw.append(0)
        for x in range(width):
            c = pixel(x, y)
            raw += bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + \
            struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    ihdr = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", ihdr) + \
        chunk(b"IDAT", zlib.compress(bytes(raw), 9)) + chunk(b"IEND", b"")


def wav(freq, ms=120, rate=8000):
    """8-bit mono PCM WAV with a square tone."""
    n = rate * ms // 1000
    period = max(2, rate // freq)
    data = bytes(0xA0 if (i % period) < period // 2 else 0x60 for i in range(n))
    fmt = struct.pack("<HHIIHH", 1, 1, rate, rate, 1, 8)
    body = b"WAVE" + b"fmt " + u32(len(fmt)) + fmt + b"data" + u32(len(data)) + data
    return b"RIFF" + u32(len(body)) + body


# ---------------------------------------------------------------------------------------------
# Levels

def level_board(level):
    """64 gem kinds (0..5) with no row or column of three and at least one swap that makes one."""
    rnd = random.Random(1000 + level)
    while True:
        cells = []
        for i in range(64):
            row, col = divmod(i, 8)
            while True:
                k = rnd.randrange(6)
                if col >= 2 and cells[i - 1] == k and cells[i - 2] == k:
                    continue
                if row >= 2 and cells[i - 8] == k and cells[i - 16] == k:
                    continue
                break
            cells.append(k)
        if has_move(cells):
            return cells


def has_line(cells):
    for r in range(8):
        for c in range(8):
            k = cells[r * 8 + c]
            if c <= 5 and cells[r * 8 + c + 1] == k and cells[r * 8 + c + 2] == k:
                return True
            if r <= 5 and cells[(r + 1) * 8 + c] == k and cells[(r + 2) * 8 + c] == k:
                return True
    return False


def has_move(cells):
    for i in range(64):
        for j in (i + 1, i + 8):
            if j < 64 and (j != i + 1 or i % 8 != 7):
                t = list(cells)
                t[i], t[j] = t[j], t[i]
                if has_line(t):
                    return True
    return False


def level_pack(level):
    # type 2: level mode 0 (plain), interval, gates, overlap; type 3: the target score; type 4:
    # the time limit in seconds; type 7: chooseTile's 20 spawn weights, all 0, so refills are
    # plain colours
    recs = [(2, 0, 0, 0, 0, 0, 0, 0), (3, 0, 0, 0, 300 + 100 * level), (4, 0, 0, 0, 120),
            (7, 0, 0, 0) + (0,) * 20]
    cells = b"".join(struct.pack("<h", k) for k in level_board(level))
    arrows = b"".join(struct.pack("<h", -1) for _ in range(64))
    return pack([(0, records(recs), False), (0, cells, False), (0, arrows, False)])


# ---------------------------------------------------------------------------------------------
# Layout layers

LAYER_ELEMENTS = 80


def layout_layer(layer):
    """Elements of one layout layer laid out on a grid, so that the labels, text boxes and touch
    areas that the code places from them spread over the screen. Each is a kind-0 element (not a
    sprite element, whose field 6 the layer loader folds into field 7): fields 5 and 6 are its
    size, 33 x 24 (33 is also a valid layer sprite, the last of the 34 in "/149"), 7 its font (0),
    8 no effect frame (-1), 9 centred text (1). Layer 44 is the layer sprites' table: rows 1..34
    and 37..70 want their slot (field 6 = 1), created as is (field 7 = 0) with every palette
    (field 8 = -1). The scrolling lists (the world map's, 24, a city's, 25, the rank list's, 27,
    and the collection's, 28) end with their section, a kind-13 element that loadSection reads:
    field 3 its top, 5 and 6 its width and height, 7 the width of one item."""
    recs = []
    for i in range(LAYER_ELEMENTS):
        x = 8 + (i % 5) * 46
        y = 40 + (i // 5 % 11) * 25
        fields = [33, 24, 0, -1, 1, 0, 0, 0] + [0] * 6     # fields 5 .. 18
        if layer == 44 and (1 <= i <= 34 or 37 <= i <= 70):
            fields[1:4] = [1, 0, -1]
        recs.append(tuple([0, i, x, y] + fields))
    if layer in (24, 25, 27, 28):
        recs.append((13, LAYER_ELEMENTS, 0, 110, 240, 100, 80) + (0,) * 11)
    return recs


# ---------------------------------------------------------------------------------------------

def write(name, data):
    path = os.path.join(OUT, name)
    with open(path, "wb") as f:
        f.write(data)


def sprite_pack(first_seed, labels, gems=()):
    """One LZMA entry per sprite; labels name the sprites on their art."""
    entries = []
    for i, label in enumerate(labels):
        if first_seed + i in gems:
            entries.append((0, gem_sprite(first_seed + i - gems[0]), True))
        else:
            entries.append((0, shape_sprite(first_seed + i, label), True))
    return pack(entries)


def main():
    os.makedirs(OUT, exist_ok=True)

    # Sounds: "/0" (the sound bank) and "/142", 33 entries each, stored (not LZMA) WAV tones;
    # the flag byte is the entry's type index (0) into "/types", the content types that
    # GameEngine.loadStringTable reads (a count byte, then each as a length byte and its bytes).
    for name, base in (("0", 220), ("142", 330)):
        write(name, pack([(0, wav(base + 20 * i), False) for i in range(SOUND_COUNT)]))
    write("types", bytes([1, len(b"audio/x-wav")]) + b"audio/x-wav")

    # "/1": layout layers 0..45 (screens and panels). The code reads elements by index (up to
    # about 80, e.g. layer 45 rows 41..78, layer 44 rows 37+) and reads each element's fields 2
    # and 3 as its position, 5 and 6 as sprite and frame (or width and height), 7 as anchor,
    # then kind-specific visibility and values up to field 16.
    write("1", pack([(0, records(layout_layer(layer)), True) for layer in range(46)]))
    # "/2": sections (the effects 0..6 of spawnEffect), each with one frame and its map position
    # (frameTable[0][14] -> mapData x, y).
    write("2", pack([(0, records([rec for effect in range(7)
                                  for rec in ((2, 0, 0, 0, 0, 0, 0),
                                              (5, 0, 0, 0, 0, 0, 0, 0),
                                              (3, 0, 0, 0, 120, 160, 0, 0))]), False)]))
    # "/3": one group and one object of the map screen.
    write("3", pack([(0, records([(3, 0, 120, 160, 0, 0),
                                  (1, 0, 120, 160, 0, 0, 0)]), False)]))

    # "/5": three sprite fonts and the char table (file 3).
    text_colours = [0xFFFFFFFF, 0xFFFFE060, 0xFF80E0FF, 0xFFFFA040,
                    0xFFA0FF90, 0xFFFF90C0, 0xFFC0C0C0, 0xFFFF6060]
    write("5", pack([(0, font_sprite(2, text_colours), True),
                     (0, font_sprite(3, text_colours), True),
                     (0, font_sprite(2, text_colours), True),
                     (0, short_array_object(char_map()), False)]))
    write("CNFont", glyph_font(2))
    write("CNFontSmall", glyph_font(2))

    # Levels "/6" .. "/125".
    for level in range(LEVEL_COUNT):
        write(str(6 + level), level_pack(level))

    # Sprite sets.
    def numbered(first, count, prefix=""):
        return [prefix + str(first + i) for i in range(count)]
    write("145", sprite_pack(0, numbered(0, 8)))                           # sprites 0..7
    write("146", sprite_pack(8, numbered(8, 14)))                          # sprites 8..21
    write("147", sprite_pack(22, numbered(22, 23), gems=range(27, 33)))    # sprites 22..44
    write("149", sprite_pack(62, numbered(0, 34, "L")))  # layer sprites (tileSprites 0..33)
    write("148", sprite_pack(45, numbered(0, 4, "B")))   # bubble sheet, big, medium, credits
    write("150", sprite_pack(49, numbered(0, 8, "I")))   # item sprites (itemTypes 0..7)
    write("151", sprite_pack(57, numbered(0, 2, "D")))   # dialog layers
    write("NEW_MM", sprite_pack(59, ["MM"]))
    write("NEW_MM_ANIM", sprite_pack(60, ["MA"]))
    # the menu's four star loops step animations 7 to 10 through 70, 81, 111 and 70 frames
    write("STAR_ANIM", pack([(0, shape_sprite(61, "ST", anim_lengths={7: 70, 8: 81, 9: 111, 10: 70}), True)]))

    # Language packs: table 0, entry k reads "<LANG> k".
    for lang in LANGUAGES:
        strings = ["%s %d" % (lang, i) for i in range(STRING_COUNT)]
        for i in (165, 184, 202):  # the code puts a number in place of their "*"
            strings[i] += " *"
        for i in (377, 378, 379, 380):  # the high scores' ages: the code puts the count in place of their "#"
            strings[i] += " #"
        write(lang, pack([(0, string_pack(0, strings), True)]))

    # Images loaded by name.
    write("logogameloft.png", png(120, 60, lambda x, y: 0x303030 if x in (0, 119) or y in (0, 59)
                                  else 0xE08020))
    write("splash_480x800_1.png", png(240, 320, lambda x, y: 0x4060C0
                                      if 40 <= x < 200 and 100 <= y < 220 else 0x102040))
    return 0


if __name__ == "__main__":
    sys.exit(main())
