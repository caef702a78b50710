#!/usr/bin/env bash
# Stand-in for a BMC's KVM, not a KVM: a virtual X screen (Xvfb) painted one known colour and
# served over VNC by x11vnc on 127.0.0.1, from Debian's packages xvfb, x11vnc and x11-xserver-utils.
# Usage: bash stubs/kvm-standin.sh [port] [password]   (defaults: 5901 ADMIN; display :99)
# x11vnc logs the keys it receives to /tmp/kvm-x11vnc.log. Stop it: pkill x11vnc; pkill Xvfb
set -e
port=${1:-5901}
password=${2:-ADMIN}
display=:99
colour='#3366cc'

Xvfb "$display" -screen 0 1024x768x24 -nolisten tcp -noreset > /tmp/kvm-xvfb.log 2>&1 &
for _ in $(seq 50); do xsetroot -display "$display" -solid "$colour" 2> /dev/null && break; sleep 0.1; done
x11vnc -display "$display" -rfbport "$port" -localhost -passwd "$password" -forever -shared \
  -debug_keyboard -bg -o /tmp/kvm-x11vnc.log < /dev/null > /dev/null 2>&1
# ready once the server greets a client, not only once it accepts one
for _ in $(seq 50); do
  [ "$(timeout 1 head -c 3 2> /dev/null < "/dev/tcp/127.0.0.1/$port")" = RFB ] && break; sleep 0.1
done
echo "KVM stand-in: VNC on 127.0.0.1:$port, password $password, display $display, screen $colour (1024x768)"
