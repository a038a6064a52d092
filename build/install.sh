#!/usr/bin/env bash
# Sets up this machine (as root) for the build, the tests and the start: Debian's aapt and unzip, the name
# update.example pointed at this machine, and the key of the update server's stand-in (stubs/).
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null; then
  apt-get update -qq && apt-get install -y -qq aapt unzip
fi
grep -q ' update.example$' /etc/hosts || echo '127.0.0.1 update.example' >> /etc/hosts
if [ ! -f build/update-server.p12 ]; then
  keytool -genkeypair -alias update -keyalg RSA -keysize 2048 -validity 3650 -dname CN=update.example \
    -ext SAN=dns:update.example,dns:localhost -storetype PKCS12 -keystore build/update-server.p12 \
    -storepass changeit -keypass changeit
fi
