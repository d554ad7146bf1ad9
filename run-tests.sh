#!/usr/bin/env bash
# Builds the driver and runs every test. Installs the Debian packages that the tests' hosts need.
set -euo pipefail
cd "$(dirname "$0")"
need=()
for p in libnet-snpp-perl xandikos; do
  dpkg -s "$p" >/dev/null 2>&1 || need+=("$p")
done
if [ ${#need[@]} -gt 0 ]; then
  apt-get update
  apt-get install -y "${need[@]}"
fi
mvn -B -ntp verify
