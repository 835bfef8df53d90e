#!/usr/bin/env bash
# Stand-in for Firefox and the desktop's shared NSS database, for local runs and tests only.
# With Debian's libnss3 and libnss3-tools it makes, as Firefox and the desktop would:
#  - the shared NSS database ~/.pki/nssdb,
#  - a Firefox profile (~/.mozilla/firefox/profiles.ini naming a profile folder with its own NSS
#    database).
# The NSS library is looked for only in fixed folders; where none holds libsoftokn3.so (aarch64),
# /opt/firefox, where a Firefox download lives, is linked to the folder that holds it.
set -eu
home=${HOME:?}
profile="$home/.mozilla/firefox/stub.default"

mkdir -p "$home/.pki/nssdb" "$profile"
[ -f "$home/.pki/nssdb/cert9.db" ] || certutil -N -d "sql:$home/.pki/nssdb" --empty-password
[ -f "$profile/cert9.db" ] || certutil -N -d "sql:$profile" --empty-password
cat > "$home/.mozilla/firefox/profiles.ini" <<INI
[General]
StartWithLastProfile=1

[Profile0]
Name=default
IsRelative=1
Path=stub.default
Default=1
INI

found=""
for d in /usr/lib/x86_64-linux-gnu/nss /usr/lib/x86_64-linux-gnu /usr/lib/firefox /opt/firefox /lib /usr/lib64 /usr/lib /usr/lib/nss; do
	if [ -e "$d/libsoftokn3.so" ]; then found=$d; break; fi
done
if [ -z "$found" ]; then
	lib=$(dirname "$(find /usr/lib /lib -name libsoftokn3.so -print -quit 2>/dev/null)")
	[ "$lib" != "." ] || { echo "libsoftokn3.so not found: install libnss3" >&2; exit 1; }
	ln -sfn "$lib" /opt/firefox
fi
echo "NSS databases ready: $home/.pki/nssdb and $profile"
