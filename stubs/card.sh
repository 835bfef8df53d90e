#!/usr/bin/env bash
# Stand-in smart card reader, card and card PKCS#11 library, for local runs and tests only.
# Builds them in target/card-stub (the javax.smartcardio provider of card/CardStubProvider.java,
# the PKCS#11 module of card/pkcs11-shim.c over Debian's softhsm2 with a token initialised for
# the run) and starts the built jar with them:
#   stubs/card.sh 'fnmtcr://request?...&forcecard=true'
# With no argument it only builds them (the tests use them from there).
# CARDSTUB_ATR: the card's ATR in hexadecimal, or the path of a file that holds it (no file: no
# card in the reader); a CERES ATR by default. CARDSTUB_PIN: the token's PIN (1234).
set -eu
here=$(cd "$(dirname "$0")" && pwd)
top=$(dirname "$here")
out="$top/target/card-stub"
mkdir -p "$out/classes" "$out/pkcs11/LINUX/64" "$out/tokens"

javac -d "$out/classes" "$here/card/CardStubProvider.java"
gcc -shared -fPIC -O2 -I/usr/include/p11-kit-1 -o "$out/pkcs11/LINUX/64/libpkcs11-fnmtdnie.so" "$here/card/pkcs11-shim.c" -ldl

export SOFTHSM2_CONF="$out/softhsm2.conf"
printf 'directories.tokendir = %s\nobjectstore.backend = file\nlog.level = ERROR\n' "$out/tokens" > "$SOFTHSM2_CONF"
if ! softhsm2-util --show-slots | grep -q 'Label:.*CARDSTUB'; then
	softhsm2-util --init-token --free --label CARDSTUB --pin "${CARDSTUB_PIN:-1234}" --so-pin 12345678 >/dev/null
fi

java_home=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")
last=$(grep -c '^security\.provider\.' "$java_home/conf/security/java.security")
echo "security.provider.$((last + 1))=CardStubProvider" > "$out/java.security"

[ $# -gt 0 ] || exit 0

exec java \
	-Djava.security.properties="$out/java.security" \
	-Djavax.smartcardio.TerminalFactory.DefaultType=CardStub \
	-Dcardstub.atr="${CARDSTUB_ATR:-3BEF00004014802543455245535705600102039000}" \
	-cp "$top/target/certrequest-1.0.jar:$out/classes:$out" \
	es.gob.torlelor.cert.certrequest.CertRequest "$@"
