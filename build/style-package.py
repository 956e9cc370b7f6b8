#!/usr/bin/env python3
"""Makes the bundled style package (src/main/res/raw/style.zip and raw/config.xml) from the style
entries StyleManager reads: config.xml with a <name> block per path and placeholder images, one
solid rectangle each, under style/<size>_<dpi>/<path>/background/ (and the fixed folders StyleManager
names). Colours come from the file names: a "_select" image is darker than its plain twin."""
import colorsys, io, re, struct, zipfile, zlib, hashlib

SRC = 'src/main/java/com/obtatec/lol/utils/StyleManager.java'
VERSION = '1.0'
BUCKETS = [s + '_' + d for s in ('normal', 'large', 'xlarge') for d in ('mdpi', 'hdpi', 'xhdpi', 'xxhdpi', 'xxxhdpi')]

def png(name, w=24, h=24):
    hue = int(hashlib.md5(name.replace('_select', '').encode()).hexdigest()[:4], 16) / 65535.0
    light = 0.45 if '_select' in name else (0.93 if 'background' in name else 0.7)
    r, g, b = [int(c * 255) for c in colorsys.hls_to_rgb(hue, light, 0.6)]
    raw = b''.join(b'\x00' + bytes((r, g, b)) * w for _ in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

src = open(SRC, encoding='utf-8').read()
body = src[src.index('private static void buildViewConfigs()'):]
blocks = {}            # path -> {file or text tag}
for part in body.split('firstMap = new HashMap<String, String>();'):
    puts = re.findall(r'firstMap\.put\("([^"]+)",\s*"([^"]*)"\)', part)
    d = dict(puts)
    for k, v in puts:
        if k in ('viewName', 'path') or k.endswith('_path'):
            continue
        path = d.get(k[:-5] + '_path') if k.endswith('_Name') else d.get('path')
        if path:
            blocks.setdefault(path, set()).add(v)

texts = {'text': '#FF212121', 'hint': '#FF9E9E9E'}
config = ['<?xml version="1.0" encoding="utf-8"?>', '<config>', '    <version>%s</version>' % VERSION]
files = set()
for path in sorted(blocks):
    config.append('    <name value="%s">' % path)
    for entry in sorted(blocks[path]):
        if entry == 'filetype':
            kinds = ('pdf', 'doc', 'xls', 'ppt', 'txt', 'jpg', 'png', 'mp4', 'zip', 'other')
            config.append('        <filetype %s />' % ' '.join('%s="%s.png"' % (k, k) for k in kinds))
            files.update('%s/filetype/%s.png' % (path, k) for k in kinds)
        elif entry.endswith('.png'):
            config.append('        <background textcolor="%s" hintcolor="%s">%s</background>' % (texts['text'], texts['hint'], entry))
            files.add('%s/background/%s' % (path, entry))
        else:
            config.append('        <%s textcolor="%s" hintcolor="%s" />' % (entry, texts['text'], texts['hint']))
    config.append('    </name>')
config.append('</config>')
config = '\n'.join(config) + '\n'

# folders StyleManager reads by fixed names
files.update(['titlebar/background/return.png', 'main/background/main_background.png',
              'titlebar/icon/app_icon.png', 'home/background/default_play.png',
              'classes_content/icon/default.png', 'classes_course/icon/default.png', 'play_video/icon/default.png'])
files.update('main/loading/loading_%d.png' % i for i in range(1, 11))
files.update('type_message/loading/update_%d.png' % i for i in range(10))
files.update('titlebar/background/' + f for f in blocks['titlebar'] if f.endswith('.png'))
files.update('type_message/background/' + f for f in blocks['type_message'] if f.endswith('.png'))
files.update('home/icon/' + f for f in blocks['home'] if f.endswith('.png'))

# the language-coded images (login_, top_, ... + code + .png) for every language raw/lang lists
codes = re.findall(r'<item value="([^"]+)"', open('src/main/res/raw/lang.xml', encoding='utf-8').read())
files.update(f[:-len('en.png')] + c + '.png' for f in list(files) if f.endswith('_en.png') for c in codes)

out = io.BytesIO()
with zipfile.ZipFile(out, 'w', zipfile.ZIP_DEFLATED) as z:
    dirs = ['style/'] + ['style/%s/' % b for b in BUCKETS]
    for b in BUCKETS:
        for f in files:
            parts = f.split('/')[:-1]
            for i in range(1, len(parts) + 1):
                dirs.append('style/%s/%s/' % (b, '/'.join(parts[:i])))
    for d in sorted(set(dirs), key=lambda x: (x.count('/'), x)):
        z.writestr(zipfile.ZipInfo(d), '')
    z.writestr('style/config.xml', config)
    for b in BUCKETS:
        for f in sorted(files):
            z.writestr('style/%s/%s' % (b, f), png(f.split('/')[-1]))
open('src/main/res/raw/style.zip', 'wb').write(out.getvalue())
open('src/main/res/raw/config.xml', 'w').write(config)
print(len(files), 'images per bucket;', len(out.getvalue()), 'bytes')
