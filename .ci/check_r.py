#!/usr/bin/env python3
"""Fails when aapt's R (argv[2], not compiled) gives a resource another id than the committed R.java (argv[1])."""
import re, sys

def ids(path):
    out, kind = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"class (\w+) \{", line)
        if m:
            kind = m.group(1)
        m = re.search(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+);", line)
        if m and kind:
            out[kind + "." + m.group(1)] = int(m.group(2), 16)
    return out

given, made = ids(sys.argv[1]), ids(sys.argv[2])
bad = [f"{k}: aapt 0x{v:08x}, R.java " + (f"0x{given[k]:08x}" if k in given else "none")
       for k, v in sorted(made.items()) if given.get(k) != v]
for line in bad:
    print(line)
sys.exit(1 if bad else 0)
