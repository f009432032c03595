#!/usr/bin/env bash
# Packs src/main/www (the pages the framework's start loads, and Cordova's cordova.js from
# cordova-android 10.1.1) into src/main/assets/www_content.zip and writes its MD5 beside it.
# Run it after changing the pages; the zip and the MD5 are committed. Entries carry a fixed time,
# so the same pages give the same zip and the same MD5.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p src/main/assets
python3 - <<'PY'
import os, zipfile
src, out = 'src/main/www', 'src/main/assets/www_content.zip'
with zipfile.ZipFile(out, 'w', zipfile.ZIP_DEFLATED) as z:
    for root, dirs, files in os.walk(src):
        dirs.sort()
        for name in sorted(files):
            path = os.path.join(root, name)
            info = zipfile.ZipInfo(os.path.relpath(path, src), (1980, 1, 1, 0, 0, 0))
            info.compress_type = zipfile.ZIP_DEFLATED
            info.external_attr = 0o644 << 16
            with open(path, 'rb') as f:
                z.writestr(info, f.read())
PY
md5sum src/main/assets/www_content.zip | cut -d' ' -f1 > src/main/assets/www_content.zip.MD5
