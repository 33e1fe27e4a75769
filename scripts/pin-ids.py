#!/usr/bin/env python3
"""Writes public.xml (and ids.xml) so that every resource the project defines whose name stands in the
framework's R.java (com.selbero.azimov.R, the first commit's file) keeps that very id in the built resource table.
Usage: pin-ids.py <azimov R.java> <first-pass resource apk> <output values dir>"""
import os, re, subprocess, sys

r_java, apk, out = sys.argv[1:4]
ids, kind = {}, None
for line in open(r_java, encoding="utf-8"):
    m = re.search(r"static final class (\w+)", line)
    if m:
        kind = m.group(1)
        continue
    m = re.search(r"public static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);", line)
    if m and kind != "styleable":
        ids[(kind, m.group(1))] = int(m.group(2), 0)

dump = subprocess.run(["aapt", "dump", "resources", apk], check=True, capture_output=True, text=True).stdout
defined = sorted(set(re.findall(r"spec resource 0x[0-9a-f]+ [\w.]+:(\w+)/([\w.]+):", dump)))
os.makedirs(out, exist_ok=True)
public, id_items = [], []
for kind, name in defined:
    key = (kind, name.replace(".", "_"))
    if key in ids:
        public.append('  <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, ids[key]))
        if kind == "id":
            id_items.append('  <item type="id" name="%s"/>' % name)
with open(os.path.join(out, "public.xml"), "w") as f:
    f.write("<resources>\n%s\n</resources>\n" % "\n".join(public))
with open(os.path.join(out, "ids.xml"), "w") as f:
    f.write("<resources>\n%s\n</resources>\n" % "\n".join(id_items))
print("pin-ids: %d of %d defined resources pinned" % (len(public), len(defined)))
