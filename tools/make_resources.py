#!/usr/bin/env python3
"""Writes the game's data files and placeholder art into src/main/resources/images.

texts.bin, menu.bin, mission.bin and level1..6.bin are the game's data in the formats that
MenuScreen.loadTexts, GameCanvas.loadAnimation and GameMap.loadMap read. The PNGs are flat-colour
placeholders of the sizes the drawing code implies, and 9rota.mid is a silent MIDI file.
Run it from anywhere: python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "images")


def png(name, w, h, rgb):
    raw = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    data = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))
    open(os.path.join(OUT, name), "wb").write(data)


def le16(v):
    return struct.pack("<H", v & 0xFFFF)


# texts.bin: group count; per group a string count; per string a length byte and its UTF-8 bytes.
TEXTS = [
    ["абвгдеёжзий", "клмнопрстуф", "хцчшщъыьэюя"],
    ["АБВГДЕЁЖЗИЙ", "КЛМНОПРСТУФ", "ХЦЧШЩЪЫЬЭЮЯ"],
    ["Назад", "Выбор", "Готово", "Загрузить", "Начать", "Стереть", "Да", "Нет", "Выход", "Далее"],
    ["Новая игра", "Загрузить", "", "Настройки", "Помощь", "Выход"],
    ["АБВГДЕЁЖЗИЙ", "КЛМНОПРСТУФ", "ХЦЧШЩЪЫЬЭЮЯ", "0123456789 "],
    ["Музыка", "", "", "вкл", "выкл"],
    ["Продолжить", "Навыки", "Рекорды"],
    [],
    ["", "", "Очки тела", "Очки навыков"],
    ["Здоровье", "Снаряжение", "Сила", "Меткость", "Ловкость", "Реакция", "Сноровка",
     "Скрытность", "Медицина"],
    ["Запас здоровья:\nпо 20 за очко.", "Сколько магазинов\nи аптечек можно\nунести.",
     "Удар ножом и\nдальность броска\nгранаты.", "Урон от пуль.", "Скорость шага.",
     "Скорость стрельбы.", "Быстрота\nперезарядки.", "Враги замечают\nвас ближе.",
     "Сила лечения\nраненых товарищей."],
    ["Сложность", "Новобранец", "Солдат", "Ветеран"],
    ["Задание 1.\nЗачистить кишлак.\nНа дороге мины.\nТам же раненый\nбоец - помогите\nему.",
     "Задание 2.\nВзять высоту.\nВ окопах есть\nпистолет и патроны.\nОсторожно - растяжки.",
     "Задание 3.\nКараван в ущелье.\nСобирайте заряды\nи гранаты.\nОстерегайтесь ям.",
     "Задание 4.\nВзорвать склад.\nЗаряд лежит\nрядом с ним.",
     "Задание 5.\nПрорыв к своим.\nВраги и мины\nна каждом шагу.",
     "Задание 6.\nПоследний бой.\nУничтожить склад\nи всех врагов."],
    ["Стрелки: шаг\n5: огонь  0: подствол\nЛевая: оружие\nПравая: меню\n#: взять, лечить,\nобезвредить\nЦель: враги и склады"],
    ["Выйти из игры?"],
    ["Включить звук?"],
    [],
    ["Всего очков", "Уровень 1", "Уровень 2", "Уровень 3", "Уровень 4", "Уровень 5",
     "Уровень 6", "Убито врагов", "Смертей на заданиях", "Пройдено заданий"],
    ["Задание\nвыполнено!", "Все задания\nвыполнены!\nРота гордится\nвами.",
     "Сложность\nповышена.\nНачните снова."],
]


def texts():
    out = bytes([len(TEXTS)])
    for group in TEXTS:
        out += bytes([len(group)])
        for s in group:
            b = s.encode("utf-8")
            assert len(b) < 256, s
            out += bytes([len(b)]) + b
    return out


# menu.bin, GameCanvas.loadAnimation's format: sections, frames, parts (x1, y1, x2, y2, dx, dy).
# A placement rectangle is stored as (x, y, w, h, 0, 0).
def frame(parts):
    out = le16(len(parts)) + le16(0)
    for p in parts:
        x1, y1, x2, y2, dx, dy = p
        out += le16(x1) + le16(y1) + le16(x2) + le16(y2) + le16(dx + 30000) + le16(dy + 30000)
    return out


def box(x, y, w, h):
    """Four 2-pixel border strips of menu.png around the rectangle, as frame parts."""
    return [(0, 0, w, 2, x, y), (0, 0, w, 2, x, y + h - 2), (0, 0, 2, h, x, y), (0, 0, 2, h, x + w - 2, y)]


def menu():
    panel = (-8, 6, 192, 178)
    sections = [
        # 0: background art, then rectangles 1 (unused), 2 text panel, 3 picture
        [box(*panel), [panel, panel, (-8, 6, 192, 44)]],
        # 1: left and right soft-key buttons
        [[(0, 0, 60, 16, 2, 202)], [(0, 0, 60, 16, 114, 202)]],
        # 2: the first two menu rows (their y distance is the row step)
        [[], [(0, 56, 176, 22), (0, 82, 176, 22)]],
        # 3: a row's art and its filled size
        [box(0, 0, 176, 24), [(0, 0, 176, 22)]],
        # 4: keyboard art, then the keyboard panel and the name field
        [box(-8, 92, 192, 60) + box(-8, 56, 192, 28), [(-8, 92, 192, 60), (-8, 56, 192, 28)]],
        # 5: stats screen art, 10 filled rectangles, 25 fields (shown 29 px higher, the name 5 lower)
        [box(-8, 31, 192, 22) + box(-8, 165, 192, 50),
         [(-8, 31, 192, 22), (-8, 31, 192, 22), (-8, 55, 96, 14), (90, 55, 94, 14),
          (-8, 70, 192, 92), (-8, 99, 192, 1), (-8, 129, 192, 1), (-8, 162, 192, 2), (-8, 53, 192, 2),
          (-8, 165, 192, 50)],
         [(0, 1, 150, 12), (0, 33, 10, 10), (-8, 55, 70, 14), (90, 55, 74, 14)]
         + [(0, 71 + 10 * k, 120, 10) for k in range(9)]
         + [(-6, 167, 180, 46)]
         + [(134, 71 + 10 * k, 50, 10) for k in range(9)]
         + [(62, 57, 24, 10), (164, 57, 24, 10)]],
    ]
    out = le16(len(sections))
    for frames in sections:
        out += le16(len(frames))
        for parts in frames:
            out += frame([p if len(p) == 6 else tuple(p) + (0, 0) for p in parts])
    return out


# Levels. Each level is a map of 16-pixel tiles: '#' is a wall, anything else floor. Letters place
# objects; mission.bin holds their rows: level, type, subtype, x, y, dir, flags, size, kind,
# contents 0, contents 1.
OBJECTS = {
    "P": (6, 0, 0, 12, 0, 0, 0),        # the player
    "e": (6, 1, 0, 12, 1, 0, 0),        # rifleman
    "g": (6, 2, 0, 12, 2, 0, 0),        # machine gunner
    "w": (18, 0, 0, 12, 3, 0, 0),  # wounded comrade
    "a": (2, 11, 0, 12, 5, 3, 0),       # pistol magazines
    "b": (2, 12, 0, 12, 5, 3, 2),       # rifle magazines and launcher grenades
    "c": (2, 13, 0, 12, 5, 3, 2),       # hand grenades and launcher grenades
    "p": (2, 2, 0, 10, 5, 0, 0),        # a pistol on the ground
    "m": (29, 0, 0, 10, 5, 0, 0),       # mine
    "n": (28, 0, 0, 10, 5, 0, 0),       # mine that can be disarmed
    "t": (3, 5, 0, 10, 5, 0, 0),        # tripwire, disarmed on contact
    "x": (3, 1, 0, 10, 5, 0, 0),        # pit
    "k": (5, 0, 0, 8, 5, 0, 0),         # small charge, not armed
    "K": (5, 1, 0, 12, 5, 0, 0),        # big charge, not armed
    "B": (5, 1, 0, 12, 5, 1, 0),  # big charge, armed
    "d": (5, 1, 0, 12, 5, 0, 0),        # the depot's charge
    "D": (27, 0, 0, 32, 4, 0, 0),       # depot; contents 0 is its charge
}

LEVELS = [
    """
####################
#P.....#...........#
#......#....e......#
#..b...#...........#
#......####..####..#
#..................#
#.....m......w.....#
#.........n........#
####...######...####
#.........#........#
#...e.....#....e...#
#.........#........#
####################
""",
    """
....................##
.P......#######.....##
........#.....#.......
..p.....#..e..#...a...
........#.....#.......
....t...###.###.......
..............n.......
.....e................
##########..######....
.............e........
..g..............e....
......................
""",
    """
######################
#P.......#...........#
#..k.....#....e......#
#........#...........#
#...c....####..###...#
#........x.......#...#
#####..###...g...#...#
#........#.......#.K.#
#..e.....#...B...#...#
#........#.......#...#
#..............e.....#
######################
""",
    """
######################
#P...................#
#.........w..........#
#..####........####..#
#..#..............#..#
#..#..e...D.d..e..#..#
#..#..............#..#
#..####...n....####..#
#..b.................#
#.........e..........#
######################
""",
    """
########################
#P.....#......#........#
#......#..e...#...g....#
#..b...#......m........#
#......###..###...######
#..t.......n...........#
#..........#####...K...#
####..e....#...#.......#
#..........#.a.#....e..#
#....m.....#...x.......#
#..............#...e...#
########################
""",
    """
########################
#P.........#...........#
#..c.......#.....g.....#
#..........#...........#
#....###...#....D.d....#
#....#e........B.......#
#....#.....#...........#
#..........###.###..n..#
#...e...m..............#
#..........#....g....e.#
#..w.......#...........#
########################
""",
]


def levels():
    rows = []
    files = []
    for number, text in enumerate(LEVELS, 1):
        grid = [line for line in text.strip("\n").split("\n")]
        width = max(len(line) for line in grid)
        tiles = [[1 if c == "#" else 0 for c in line.ljust(width, ".")] for line in grid]
        files.append(("level%d.bin" % number, tiles))
        placed = []
        for ty, line in enumerate(grid):
            for tx, c in enumerate(line):
                if c in OBJECTS:
                    placed.append((c, tx, ty))
        for c, tx, ty in placed:
            kind_type, subtype, flags, size, kind, c0, c1 = OBJECTS[c]
            if c == "D":
                c0 = [p[0] for p in placed].index("d")
            x = tx * 16 + (16 - size) // 2 if size < 16 else tx * 16
            y = ty * 16 + (16 - size) // 2 if size < 16 else ty * 16
            rows.append([number, kind_type, subtype, x, y, 4 if kind_type == 6 else 0, flags, size, kind, c0, c1])
    return rows, files


def grid(values):
    out = le16(len(values)) + le16(len(values[0]))
    for row in values:
        out += b"".join(le16(v) for v in row)
    return out


def midi():
    track = b"\x00\xff\x51\x03\x07\xa1\x20" + b"\x83\x60\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 480) + b"MTrk" + struct.pack(">I", len(track)) + track


def main():
    os.makedirs(OUT, exist_ok=True)
    open(os.path.join(OUT, "texts.bin"), "wb").write(texts())
    open(os.path.join(OUT, "menu.bin"), "wb").write(menu())
    rows, files = levels()
    open(os.path.join(OUT, "mission.bin"), "wb").write(grid(rows))
    for name, tiles in files:
        open(os.path.join(OUT, name), "wb").write(grid(tiles))
    open(os.path.join(OUT, "9rota.mid"), "wb").write(midi())
    # menu art and fonts (cell sizes from MenuScreen and GameCanvas)
    png("menu.png", 208, 208, (140, 90, 30))
    png("zast.png", 212, 44, (60, 80, 40))
    png("alfavit.png", 320, 20, (250, 235, 200))
    png("cifri.png", 84, 9, (250, 235, 200))
    png("alfavitbig.png", 121, 36, (250, 240, 210))
    png("alfavitbig-red.png", 121, 36, (230, 50, 30))
    png("cifribig.png", 121, 24, (250, 240, 210))
    png("cifribig-red.png", 121, 24, (230, 50, 30))
    png("decl-aktiv.png", 16, 9, (250, 220, 80))
    png("decl-neaktiv.png", 16, 9, (110, 80, 60))
    # level art (GameMap's sprite sheets: 16-pixel soldier cells, 10 frames by 8 directions)
    png("wall.png", 16, 16, (70, 60, 50))
    png("player.png", 160, 128, (40, 170, 60))
    png("enemy.png", 160, 128, (200, 40, 30))
    png("comrade.png", 160, 128, (50, 90, 200))
    png("crate.png", 160, 16, (150, 100, 40))
    png("charge.png", 160, 16, (240, 140, 20))
    png("mine.png", 160, 12, (90, 90, 100))
    png("depot.png", 320, 32, (30, 70, 30))
    png("icons.png", 120, 12, (220, 220, 220))


if __name__ == "__main__":
    main()
