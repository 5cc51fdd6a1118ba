#!/bin/sh
# Encrypts a password for the gmssl.*Pass keys of tls-device.cfg: ./password.sh <password>
# Needs the build (mvn package) for target/classes and target/lib.
cd "$(dirname "$0")" || exit 1
exec java --add-exports java.base/sun.security.action=ALL-UNNAMED --add-exports java.base/sun.security.util=ALL-UNNAMED \
    -cp "target/classes:target/lib/*" cfca.sadk.tls.kse.PasswordTool "$@"
