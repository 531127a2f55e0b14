#!/usr/bin/env bash
# Stand-in for the dispatch backend: makes the certificate, trust store and hosts file when missing, then runs the server.
set -euo pipefail
cd "$(dirname "$0")"
if [ ! -d node_modules/socket.io ]; then
    echo "socket.io is not installed: run 'npm ci --prefix stubs/backend' once" >&2
    exit 1
fi
mkdir -p certs
if [ ! -s certs/server.crt ] || [ ! -s certs/server.key ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=dispatch.example" \
        -addext "subjectAltName=DNS:dispatch.example,DNS:api.zenmelin.example,DNS:localhost,IP:127.0.0.1" \
        -keyout certs/server.key -out certs/server.crt 2>/dev/null
    # A new certificate needs a new trust store.
    rm -f certs/truststore.p12
fi
if [ ! -s certs/truststore.p12 ]; then
    # Read with -Djavax.net.ssl.trustStorePassword=changeit (set in pom.xml with the store).
    keytool -importcert -noprompt -storetype PKCS12 -alias dispatch-stand-in -file certs/server.crt \
        -keystore certs/truststore.p12 -storepass changeit >/dev/null 2>&1
fi
[ -s hosts ] || echo "127.0.0.1 dispatch.example api.zenmelin.example" > hosts
exec node server.js
