#!/usr/bin/env python3
"""Placeholder art generator for RTDrive: one plain solid shape per PNG, with a word or a sign.

Writes every PNG the app loads into src/main/res/drawable-xxhdpi (3 px a dp), using only the
standard library: run `python3 tools/make_art.py` from anywhere. The accessory icons follow the
symbol tables (numficicone, stateicone, famillyicone) of AccessoryActivity and EcosRouteActivity:
one shape per family, one colour per state, the state number written on it.
"""
import os
import re
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
SRC = os.path.join(ROOT, 'src', 'main', 'java', 'com', 'dalvito', 'rtdrive')
OUT = os.path.join(ROOT, 'src', 'main', 'res', 'drawable-xxhdpi')

# 5x7 bitmap font, only the glyphs used below.
FONT = {
    'A': '01110 10001 10001 11111 10001 10001 10001', 'B': '11110 10001 10001 11110 10001 10001 11110',
    'C': '01111 10000 10000 10000 10000 10000 01111', 'D': '11110 10001 10001 10001 10001 10001 11110',
    'E': '11111 10000 10000 11110 10000 10000 11111', 'F': '11111 10000 10000 11110 10000 10000 10000',
    'I': '11111 00100 00100 00100 00100 00100 11111', 'N': '10001 11001 10101 10011 10001 10001 10001',
    'O': '01110 10001 10001 10001 10001 10001 01110', 'P': '11110 10001 10001 11110 10000 10000 10000',
    'R': '11110 10001 10001 11110 10100 10010 10001', 'S': '01111 10000 10000 01110 00001 00001 11110',
    'T': '11111 00100 00100 00100 00100 00100 00100', 'U': '10001 10001 10001 10001 10001 10001 01110',
    'V': '10001 10001 10001 10001 10001 01010 00100', 'W': '10001 10001 10001 10101 10101 10101 01010',
    'X': '10001 10001 01010 00100 01010 10001 10001', '0': '01110 10001 10011 10101 11001 10001 01110',
    '1': '00100 01100 00100 00100 00100 00100 01110', '2': '01110 10001 00001 00010 00100 01000 11111',
    '3': '11110 00001 00001 01110 00001 00001 11110', '!': '00100 00100 00100 00100 00100 00000 00100',
    '?': '01110 10001 00001 00010 00100 00000 00100',
}

SHAPES = {  # u, v run from -1 to 1 across the image, v downwards
    'circle': lambda u, v: u * u + v * v <= 1,
    'square': lambda u, v: abs(u) <= 0.85 and abs(v) <= 0.85,
    'diamond': lambda u, v: abs(u) + abs(v) <= 1,
    'triangle': lambda u, v: abs(u) <= (v + 1) / 2,
    'button': lambda u, v: (max(abs(u) - 0.8, 0) / 0.2) ** 2 + (max(abs(v) - 0.6, 0) / 0.4) ** 2 <= 1,
}


def rgba(hexcolour):
    return bytes(int(hexcolour[i:i + 2], 16) for i in (1, 3, 5)) + b'\xff'


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def draw(name, width, height, shape, fill, word, ink, scale, lift=0):
    """Fills shape with fill, writes word centred in ink at scale pixels a font dot."""
    pixels = bytearray(width * height * 4)
    for y in range(height):
        for x in range(width):
            if SHAPES[shape]((2 * x + 1) / width - 1, (2 * y + 1) / height - 1):
                pixels[(y * width + x) * 4:(y * width + x) * 4 + 4] = rgba(fill)
    left = (width - (6 * len(word) - 1) * scale) // 2
    top = (height - 7 * scale) // 2 - lift
    for index, letter in enumerate(word):
        for row, bits in enumerate(FONT[letter].split()):
            for column, bit in enumerate(bits):
                if bit == '1':
                    for y in range(top + row * scale, top + (row + 1) * scale):
                        x0 = left + (index * 6 + column) * scale
                        pixels[(y * width + x0) * 4:(y * width + x0 + scale) * 4] = rgba(ink) * scale
    rows = b''.join(b'\0' + bytes(pixels[y * width * 4:(y + 1) * width * 4]) for y in range(height))
    with open(os.path.join(OUT, name + '.png'), 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def table(source, field):
    text = open(os.path.join(SRC, source), encoding='utf-8', errors='replace').read()
    values = re.search(field + r'\s*(?:\[\])?\s*=\s*\{([^}]*)\}', text).group(1)
    return [int(v) for v in values.replace(' ', '').split(',') if v.strip()]


def main():
    os.makedirs(OUT, exist_ok=True)
    # MessageBox icons: a shape and a colour each.
    draw('error', 144, 144, 'circle', '#C62828', 'X', '#FFFFFF', 10)
    draw('information', 144, 144, 'square', '#1565C0', 'I', '#FFFFFF', 10)
    draw('warning', 144, 144, 'triangle', '#F9A825', '!', '#000000', 9, -14)
    draw('question', 144, 144, 'diamond', '#6A1B9A', '?', '#FFFFFF', 9)
    # Function icons with no fallback: i00 (icon 0, and fallback from 4.2.6), i60 (older
    # fallback), i0 (ConfigTouchesActivity fallback). All mean "a function".
    for name in ('i0', 'i00', 'i60'):
        draw(name, 144, 144, 'circle', '#455A64', 'FN', '#FFFFFF', 7)
    # Words of the ImageButtons, named by the button id in lower case.
    for name, word, colour in (('btloc', 'VIEW', '#37474F'), ('btfunc', 'FUNC', '#6A1B9A'),
                               ('btac1', 'ACC', '#00695C'), ('btac2', 'ROUTES', '#BF360C'),
                               ('btup', 'UP', '#2E7D32'), ('btdown', 'DOWN', '#C62828'),
                               ('btbinary', 'BITS', '#4527A0'), ('btbinarypom', 'BITS', '#4527A0'),
                               ('btadressloc', 'ADDR', '#00838F'), ('btadresslocpom', 'ADDR', '#00838F')):
        draw(name, 240, 120, 'button', colour, word, '#FFFFFF', 5)
    # Accessory icons "a" + (base + state): family 0 turnout, 1 light/signal, 2 other or route.
    families = ('diamond', 'circle', 'square')
    states = (('#C62828', '#FFFFFF'), ('#2E7D32', '#FFFFFF'), ('#F9A825', '#000000'), ('#1565C0', '#FFFFFF'))
    for source in ('AccessoryActivity.java', 'EcosRouteActivity.java'):
        for base, count, family in zip(table(source, 'numficicone'), table(source, 'stateicone'),
                                       table(source, 'famillyicone')):
            for state in range(count):
                draw('a%d' % (base + state), 144, 144, families[family], states[state][0], str(state),
                     states[state][1], 8)


if __name__ == '__main__':
    main()
