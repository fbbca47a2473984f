#!/usr/bin/env bash
# Starts the server replacement (RankerServer.java): https on 127.0.0.1:443.
# Makes its key store, and the trust store that the tests use, when they are missing.
set -e
cd "$(dirname "$0")"
if [ ! -f keystore.p12 ] || [ ! -f truststore.jks ]; then
  rm -f keystore.p12 truststore.jks server.cer
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=ranker-stub \
    -ext SAN=dns:www.trackboard.example,dns:www.running-stats.example,dns:www.ranking-service.example,dns:www.api-host.example,dns:www.chatservice.example \
    -storetype PKCS12 -keystore keystore.p12 -storepass changeit -keypass changeit
  keytool -exportcert -alias server -keystore keystore.p12 -storepass changeit -file server.cer
  keytool -importcert -noprompt -alias server -file server.cer -storetype JKS -keystore truststore.jks -storepass changeit
fi
exec java RankerServer.java seed.txt keystore.p12
