#!/usr/bin/env bash
# Puts the stand-ins for the macOS tools that the tracer's code names in place on this Debian machine:
# lsof linked to /usr/sbin/lsof, the gdb-based `sample` at /usr/bin/sample, and a Chromium wrapper at
# /Applications/Chromium.app/Contents/MacOS/Chromium. Installs lsof, gdb, Chromium and Go when missing.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
missing=()
command -v lsof >/dev/null || missing+=(lsof)
command -v gdb >/dev/null || missing+=(gdb)
[ -x /usr/bin/chromium ] || missing+=(chromium)
command -v go >/dev/null || missing+=(golang-go)
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${missing[@]}"
fi
[ -x /usr/sbin/lsof ] || ln -sf "$(command -v lsof)" /usr/sbin/lsof
install -m 755 "$here/sample" /usr/bin/sample
install -D -m 755 "$here/chromium" /Applications/Chromium.app/Contents/MacOS/Chromium
