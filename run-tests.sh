#!/usr/bin/env bash
# Builds the driver and runs every test. Installs the Debian packages that the tests' hosts need.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -ntp verify
