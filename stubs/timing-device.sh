#!/usr/bin/env bash
# Stand-in for the serial timing hardware (FarmTek Polaris, JA Circuits, Race America, Race America T-Link,
# Microgate RT Pro), which can't be had here. It makes a pseudo-terminal pair (Debian's socat), links one end
# at PORT for the program to open like a real port, and writes each line read from standard input to the
# other end as one message in MODEL's wire format:
#   FARMTEK_POLARIS, JA_CIRCUITS, RACE_AMERICA: a line is a run time in seconds, e.g. 45.123
#                                              (FarmTek's own texts, such as "^ IGNORE TIME ^", go as they are)
#   RACE_AMERICA_T_LINK, MICROGATE_RT_PRO:     a line is "start" or "finish", stamped on the device's own clock
#                                              (Microgate's runs on UTC, or on the zone DEVICE_TZ names, e.g. EST5)
# What arrives from the program's side is printed.
# Usage: stubs/timing-device.sh MODEL [PORT]      (PORT defaults to /dev/ttyV0)
set -euo pipefail

model=${1:?usage: timing-device.sh MODEL [PORT]}
port=${2:-/dev/ttyV0}
case "$model" in
    FARMTEK_POLARIS|JA_CIRCUITS|RACE_AMERICA|RACE_AMERICA_T_LINK|MICROGATE_RT_PRO) ;;
    *) echo "unknown model $model" >&2; exit 2 ;;
esac

dir=$(mktemp -d)
socat pty,raw,echo=0,link="$port" pty,raw,echo=0,link="$dir/device" &
socat_pid=$!
trap 'kill $socat_pid $reader_pid 2>/dev/null; rm -rf "$dir"' EXIT
reader_pid=
while [ ! -e "$port" ] || [ ! -e "$dir/device" ]; do
    sleep 0.05
done
exec 3<>"$dir/device"
cat <&3 &
reader_pid=$!
echo "$model on $port"

clock_start=$(date +%s%3N)
while IFS= read -r line; do
    line=$(echo "$line" | sed 's/^[[:space:]]*//; s/[[:space:]]*$//')
    [ -n "$line" ] || continue
    case "$model" in
        FARMTEK_POLARIS)
            printf '%s\r' "$line" >&3
            ;;
        JA_CIRCUITS|RACE_AMERICA)
            # milliseconds, least significant digit first, after a 0x80 marker
            ms=$(awk -v s="$line" 'BEGIN { printf "%d", s * 1000 + 0.5 }')
            printf '\x80%s\r' "$(echo "$ms" | rev)" >&3
            ;;
        RACE_AMERICA_T_LINK)
            letter=A
            [ "$line" = finish ] && letter=B
            printf '%s%d\r' "$letter" $(( $(date +%s%3N) - clock_start )) >&3
            ;;
        MICROGATE_RT_PRO)
            # channel code 000000 is a start; time of day hhmmss and 1/10000 s, then DDMMYYYY (UTC or DEVICE_TZ)
            code=000000
            [ "$line" = finish ] && code=000001
            printf 'R%022d%s%s\r' 0 "$code" "$(TZ=${DEVICE_TZ:-UTC0} date +%H%M%S%4N%d%m%Y)" >&3
            ;;
    esac
    echo "sent $line"
done
