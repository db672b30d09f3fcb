#!/usr/bin/env bash
# Runs the command it is given with the stand-in server (stubs/server/StubServer.java) up on
# 127.0.0.1:80 (http) and :443 (https), then stops the server. The certificate is made once, in
# target/stubs/keystore.p12; the app's JVM trusts it (see surefire's argLine in pom.xml).
set -u
top=$(cd "$(dirname "$0")/.." && pwd)
dir=$top/target/stubs
mkdir -p "$dir"
if [ ! -f "$dir/keystore.p12" ]; then
    # the certificate names every host that stubs/hosts points here
    read -r _ names < "$top/stubs/hosts"
    san=$(printf 'dns:%s,' $names)
    keytool -genkeypair -keyalg RSA -keysize 2048 -validity 36500 -alias stubs \
        -dname CN=api.reader-game.example -ext "SAN=${san%,}" \
        -keystore "$dir/keystore.p12" -storetype PKCS12 -storepass changeit -keypass changeit -noprompt || exit 1
fi
java "$top/stubs/server/StubServer.java" "$top/stubs/server/data.txt" "$dir/keystore.p12" changeit > "$dir/server.log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
until grep -q "StubServer ready" "$dir/server.log"; do
    kill -0 $server 2>/dev/null || { cat "$dir/server.log"; exit 1; }
    sleep 0.2
done
"$@"
