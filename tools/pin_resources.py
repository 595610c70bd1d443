#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins every resource that res/ defines to its number in
the committed R.java, so that aapt gives the ids the code was compiled with.
Run from the project root after adding or removing a resource: python3 tools/pin_resources.py
"""
import os, re, xml.etree.ElementTree as ET

ROOT = os.path.join('src', 'main')
RES = os.path.join(ROOT, 'res')
r_java = open(os.path.join(ROOT, 'java', 'com', 'dordanor', 'R.java')).read()

numbers = {}
for block in re.finditer(r'class (\w+) \{(.*?)\n    \}', r_java, re.S):
    kind = block.group(1)
    for name, value in re.findall(r'int (\w+) = (\d+);', block.group(2)):
        numbers[(kind, name)] = int(value)

defined = {}
for folder in sorted(os.listdir(RES)):
    kind = folder.split('-')[0]
    path = os.path.join(RES, folder)
    for file in sorted(os.listdir(path)):
        if kind != 'values':
            defined[(kind, file.split('.')[0])] = file.split('.')[0]
            if file.endswith('.xml') and kind in ('layout', 'menu'):
                for new_id in re.findall(r'@\+id/(\w+)', open(os.path.join(path, file)).read()):
                    defined[('id', new_id)] = new_id
            continue
        if file == 'public.xml':
            continue
        for element in ET.parse(os.path.join(path, file)).getroot():
            tag, name = element.tag, element.get('name')
            if tag == 'item':
                tag = element.get('type')
            elif tag in ('string-array', 'integer-array', 'array'):
                tag = 'array'
            elif tag == 'declare-styleable':
                for attr in element.findall('attr'):
                    defined[('attr', attr.get('name'))] = attr.get('name')
                continue
            defined[(tag, name.replace('.', '_'))] = name

lines = ['<?xml version="1.0" encoding="utf-8"?>', '<!-- Written by tools/pin_resources.py from R.java. -->', '<resources>']
for (kind, key), name in sorted(defined.items()):
    if (kind, key) in numbers:
        lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, numbers[(kind, key)]))
lines.append('</resources>')
open(os.path.join(RES, 'values', 'public.xml'), 'w').write('\n'.join(lines) + '\n')
