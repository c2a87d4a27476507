#!/bin/bash
# STAND-IN: a Linux desktop for the app on a machine that has none (CI, a server). It is not part
# of the app. It starts, each from Debian's packages: Xvfb (the display), a private session bus with
# gnome-keyring (the Secret Service, unlocked, secrets only), xdg-desktop-portal with its gtk backend
# (the theme), xfce4-panel (the tray: StatusNotifierWatcher and host), and a second bus exported as
# DBUS_SYSTEM_BUS_ADDRESS, on which BlueZ and the phone stand-in (stubs/phone) run once the project
# is built. Then it runs the given command inside that desktop, and stops what it started, by pid.
#
# usage: stubs/desktop.sh COMMAND [ARG...]
#   PHONE=0        leave the BlueZ-and-phone stand-in out (sync then finds no BlueZ)
#   DESKTOP_DIR    where the desktop keeps its state (default: a new folder under /tmp)
#   KEEP_HOME=1    keep HOME, XDG_DATA_HOME and XDG_CONFIG_HOME as they are (else private ones)
# Inside the command: DESKTOP_DIR, and the phone's folder $DESKTOP_DIR/phone (see stubs/phone).
set -u
here=$(cd "$(dirname "$0")/.." && pwd)
W=${DESKTOP_DIR:-$(mktemp -d /tmp/adytum-desktop.XXXXXX)}
mkdir -p "$W/run" "$W/home/.config" "$W/phone"
chmod 700 "$W/run"
pids=()
stop() {
    for ((i = ${#pids[@]} - 1; i >= 0; i--)); do kill "${pids[i]}" 2>/dev/null; done
}
trap stop EXIT

export XDG_RUNTIME_DIR=$W/run XDG_CURRENT_DESKTOP=XFCE GSETTINGS_BACKEND=dconf NO_AT_BRIDGE=1 DESKTOP_DIR=$W
if [ "${KEEP_HOME:-0}" != 1 ]; then
    export HOME=$W/home XDG_CONFIG_HOME=$W/home/.config XDG_CACHE_HOME=$W/home/.cache XDG_DATA_HOME=$W/home/.local/share
fi
unset WAYLAND_DISPLAY SESSION_MANAGER

# The display: the first free number from 90.
n=90
while [ -e /tmp/.X11-unix/X$n ] || [ -e /tmp/.X$n-lock ]; do n=$((n + 1)); done
Xvfb :$n -screen 0 1280x900x24 -nolisten tcp >"$W/xvfb.log" 2>&1 &
pids+=($!)
export DISPLAY=:$n
for _ in $(seq 100); do [ -e /tmp/.X11-unix/X$n ] && break; sleep 0.1; done

# Two plain buses; the session configuration lets anyone own any name, org.bluez included.
bus() { # bus NAME VARIABLE: starts a bus and exports its address as VARIABLE
    local out
    out=$(dbus-daemon --session --address="unix:path=$W/$1" --fork --print-address=1 --print-pid=1) || exit 1
    pids+=("$(sed -n 2p <<<"$out")")
    export "$2=$(sed -n 1p <<<"$out")"
}
bus session.bus DBUS_SESSION_BUS_ADDRESS
bus system.bus DBUS_SYSTEM_BUS_ADDRESS

owned() { # owned ADDRESS NAME: waits up to ten seconds for NAME on that bus
    for _ in $(seq 100); do
        dbus-send --bus="$1" --print-reply --dest=org.freedesktop.DBus / org.freedesktop.DBus.NameHasOwner \
            "string:$2" 2>/dev/null | grep -q 'boolean true' && return 0
        sleep 0.1
    done
    echo "desktop: $2 did not appear" >&2
    return 1
}

# The Secret Service, unlocked before anything can activate it (it leaves with the session bus).
printf '%s' "${KEYRING_PASSWORD:-desktop}" | gnome-keyring-daemon --unlock --components=secrets --daemonize \
    --control-directory="$XDG_RUNTIME_DIR/keyring" >"$W/keyring.env"
owned "$DBUS_SESSION_BUS_ADDRESS" org.freedesktop.secrets

# The panel with only its tray, which is the StatusNotifierWatcher and its host.
xml=$XDG_CONFIG_HOME/xfce4/xfconf/xfce-perchannel-xml
mkdir -p "$xml"
cat >"$xml/xfce4-panel.xml" <<'XML'
<?xml version="1.0" encoding="UTF-8"?>
<channel name="xfce4-panel" version="1.0">
  <property name="configver" type="int" value="2"/>
  <property name="panels" type="array"><value type="int" value="1"/>
    <property name="panel-1" type="empty">
      <property name="position" type="string" value="p=6;x=0;y=0"/>
      <property name="size" type="uint" value="26"/>
      <property name="plugin-ids" type="array"><value type="int" value="1"/></property>
    </property>
  </property>
  <property name="plugins" type="empty"><property name="plugin-1" type="string" value="systray"/></property>
</channel>
XML
xfce4-panel --disable-wm-check >"$W/panel.log" 2>&1 &
pids+=($!)
owned "$DBUS_SESSION_BUS_ADDRESS" org.kde.StatusNotifierWatcher

# The portal is started by the bus on its first call: make that call now.
gdbus call --session -d org.freedesktop.portal.Desktop -o /org/freedesktop/portal/desktop \
    -m org.freedesktop.portal.Settings.Read org.freedesktop.appearance color-scheme >/dev/null 2>&1

# BlueZ and the phone, once the project is built (mvn test-compile writes the classpath).
build=${BUILD_DIR:-$here/target}
if [ "${PHONE:-1}" != 0 ] && [ -f "$build/classpath.txt" ] && [ -d "$build/test-classes/com/syrenex/stubs" ]; then
    java -cp "$build/test-classes:$build/classes:$(cat "$build/classpath.txt")" \
        com.syrenex.stubs.BluezPhoneKt "$W/phone" >"$W/phone.log" 2>&1 &
    pids+=($!)
    owned "$DBUS_SYSTEM_BUS_ADDRESS" org.bluez
fi

"$@"
