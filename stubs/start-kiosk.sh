#!/usr/bin/env bash
# Stand-in start command: runs the kiosk here with stubs/engine in place of KCEF's Chromium and stubs/server as https://kiosk.sample.example, https://api.sample.example and https://downloads.vendor.example.
#
# Run as root on Debian from any folder: bash stubs/start-kiosk.sh [kiosk args...]
# It installs what is missing (apt-get), builds with the engine stand-in, makes a throwaway
# self-signed certificate for the three host names and a truststore for the kiosk's JVM, points the
# host names at 127.0.0.1 in /etc/hosts, serves stubs/server/site on port 443, starts Xvfb when
# DISPLAY is empty, and runs the kiosk in the foreground. On exit it stops the server and Xvfb
# and takes its lines out of /etc/hosts again.
#
# Environment:
#   KIOSK_SCREENS     number of Xinerama screens for Xvfb (default 1; only without DISPLAY): the first
#                     1280x800, the others 1024x768. Xvfb cannot place them side by side: every one
#                     is at 0,0, so the sizes tell them apart.
#   KIOSK_JAVA_OPTS   extra JVM arguments, split on spaces (e.g. -Dskiko.renderApi=SOFTWARE)
#   anything else (e.g. PELVENOR_KIOSK_MANAGER_PIN) reaches the kiosk unchanged.
set -euo pipefail

STUBS=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
ROOT=$(cd "$STUBS/.." && pwd)
WORK="$ROOT/target/stand-in"
HOST_NAMES=(api.sample.example downloads.vendor.example kiosk.sample.example)
HOSTS_MARK="# added by stubs/start-kiosk.sh (pid $$)"
STOREPASS=stand-in
MAIN_CLASS=io.pelvenor.kiosk.desktop.MainKt

log() { echo "start-kiosk.sh: $*" >&2; }

if [[ $EUID -ne 0 ]]; then
    log "run as root: it installs packages, edits /etc/hosts and serves on port 443"
    exit 1
fi

# ── Packages ────────────────────────────────────────────────────────────────
# The kiosk draws a real window: AWT's X11 libraries, fonts, and OpenGL for Skia.
installed() { dpkg-query -W -f='${Status}' "$1" 2>/dev/null | grep -q 'install ok installed'; }
missing=()
for pkg in openssl libxext6 libxrender1 libxtst6 libxi6 libgl1 fontconfig fonts-dejavu-core; do
    installed "$pkg" || missing+=("$pkg")
done
if [[ -z "${DISPLAY:-}" ]] && ! installed xvfb; then missing+=(xvfb); fi
if ((${#missing[@]})); then
    log "installing ${missing[*]}"
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends "${missing[@]}" >/dev/null
fi

# ── Build ───────────────────────────────────────────────────────────────────
mkdir -p "$WORK"
log "building with the engine stand-in"
(cd "$ROOT" && mvn -B -q -Dstyle.color=never -Dengine.stub compile dependency:build-classpath \
    -Dmdep.includeScope=runtime -Dmdep.outputFile="$WORK/classpath.txt")

# ── Certificate and truststore ──────────────────────────────────────────────
# A new key each run; the truststore trusts exactly this one certificate and nothing else.
rm -f "$WORK/key.pem" "$WORK/cert.pem" "$WORK/truststore.p12"
san=$(printf 'DNS:%s,' "${HOST_NAMES[@]}")
openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj "/CN=${HOST_NAMES[0]}" \
    -addext "subjectAltName=${san%,}" -keyout "$WORK/key.pem" -out "$WORK/cert.pem" 2>/dev/null
if ! out=$(keytool -importcert -noprompt -alias stand-in -file "$WORK/cert.pem" \
    -keystore "$WORK/truststore.p12" -storetype PKCS12 -storepass "$STOREPASS" 2>&1); then
    log "$out"
    exit 1
fi

# ── Clean-up, set before anything that needs undoing ───────────────────────
server_pid=""
xvfb_pid=""
hosts_added=0
cleanup() {
    local status=$?
    trap - EXIT INT TERM
    set +e
    if [[ -n "$server_pid" ]]; then kill "$server_pid" 2>/dev/null; wait "$server_pid" 2>/dev/null; fi
    if [[ -n "$xvfb_pid" ]]; then kill "$xvfb_pid" 2>/dev/null; wait "$xvfb_pid" 2>/dev/null; fi
    if ((hosts_added)); then
        # Rewritten in place, not replaced: /etc/hosts is often a bind mount.
        local kept
        kept=$(grep -vF "$HOSTS_MARK" /etc/hosts)
        printf '%s\n' "$kept" > /etc/hosts
    fi
    exit "$status"
}
trap cleanup EXIT
trap 'exit 130' INT
trap 'exit 143' TERM

# ── Host names ──────────────────────────────────────────────────────────────
# Only lines this run adds go again on exit, so a second run never takes away a first run's. A
# name that already points elsewhere stops the run: the kiosk would reach that address instead.
[[ -z $(tail -c1 /etc/hosts) ]] || echo >> /etc/hosts
for name in "${HOST_NAMES[@]}"; do
    pattern="[[:space:]]${name//./\\.}([[:space:]]|$)"
    if grep -qE "^127\.0\.0\.1${pattern}|^127\.0\.0\.1[[:space:]].*${pattern}" /etc/hosts; then continue; fi
    if grep -qE "^[^#]*${pattern}" /etc/hosts; then
        log "/etc/hosts maps $name to another address; remove that line first"
        exit 1
    fi
    echo "127.0.0.1 $name $HOSTS_MARK" >> /etc/hosts
    hosts_added=1
done

# ── Server ──────────────────────────────────────────────────────────────────
python3 "$STUBS/server/serve.py" --port 443 --cert "$WORK/cert.pem" --key "$WORK/key.pem" \
    --root "$STUBS/server/site" 2> >(tee "$WORK/serve.log" >&2) &
server_pid=$!
for _ in $(seq 100); do
    grep -q 'serving' "$WORK/serve.log" 2>/dev/null && break
    kill -0 "$server_pid" 2>/dev/null || { log "the server did not start (see $WORK/serve.log)"; exit 1; }
    sleep 0.1
done

# ── Display ─────────────────────────────────────────────────────────────────
display_opts=()
if [[ -z "${DISPLAY:-}" ]]; then
    screens=${KIOSK_SCREENS:-1}
    display=99
    while [[ -e /tmp/.X11-unix/X$display || -e /tmp/.X$display-lock ]]; do display=$((display + 1)); done
    screen_args=()
    for ((i = 0; i < screens; i++)); do screen_args+=(-screen "$i" "$([ "$i" = 0 ] && echo 1280x800x24 || echo 1024x768x24)"); done
    Xvfb ":$display" "${screen_args[@]}" +xinerama -nolisten tcp 2>"$WORK/xvfb.log" &
    xvfb_pid=$!
    for _ in $(seq 100); do
        [[ -e /tmp/.X11-unix/X$display ]] && break
        kill -0 "$xvfb_pid" 2>/dev/null || { log "Xvfb did not start (see $WORK/xvfb.log)"; exit 1; }
        sleep 0.1
    done
    export DISPLAY=":$display"
    # Xvfb offers Skia no OpenGL context; asking for software drawing skips a failed attempt.
    display_opts=(-Dskiko.renderApi=SOFTWARE)
    log "Xvfb on $DISPLAY with $screens screen(s)"
fi

# ── Kiosk ───────────────────────────────────────────────────────────────────
cd "$ROOT"
# shellcheck disable=SC2086 # KIOSK_JAVA_OPTS is a list of arguments on purpose.
java -Djavax.net.ssl.trustStore="$WORK/truststore.p12" -Djavax.net.ssl.trustStoreType=PKCS12 \
    -Djavax.net.ssl.trustStorePassword="$STOREPASS" ${display_opts[@]+"${display_opts[@]}"} ${KIOSK_JAVA_OPTS:-} \
    -cp "$ROOT/target/classes:$(cat "$WORK/classpath.txt")" "$MAIN_CLASS" "$@"
