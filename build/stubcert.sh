#!/usr/bin/env bash
# Makes the stub servers' certificate (store.example, shop.example, mall.shop.example,
# api.map.baidu.com) once: a PKCS12 key store that the stub serves from and the app trusts.
# Args: keystore-file (password stubpass)
set -euo pipefail
ks=$1
[ -f "$ks" ] && exit 0
mkdir -p "$(dirname "$ks")"
keytool -genkeypair -keystore "$ks" -storetype PKCS12 -storepass stubpass -alias stub \
  -keyalg RSA -keysize 2048 -validity 3650 -dname CN=store.example \
  -ext SAN=dns:store.example,dns:shop.example,dns:mall.shop.example,dns:api.map.baidu.com,dns:localhost,ip:127.0.0.1
# 同一证书也作为受信任条目，供 -Djavax.net.ssl.trustStore 使用
keytool -exportcert -rfc -keystore "$ks" -storepass stubpass -alias stub -file "${ks%.p12}.pem"
keytool -importcert -noprompt -keystore "$ks" -storepass stubpass -alias stubca -file "${ks%.p12}.pem"
