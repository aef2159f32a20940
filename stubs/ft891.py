#!/usr/bin/env python3
"""Stand-in for the Yaesu FT-891 transceiver (a device, not rebuilt here).

Opens a pseudo-terminal and links it to the given path (default /dev/ttyUSB9), so that ctrl891
can connect to it as to the radio's CAT port. It keeps the radio state in a dict:
  ID            -> ID0650;
  FA/FB + 9     -> set VFO A/B;  IF / OI answer the 27-character information line
  CODE          -> CODE + stored value, or ?; when it holds none
  CODE + value  -> stores the value (CODE = the longest code asked for so far, EX + 4 digits for menu items)
While AI1 is set, every stored change is sent back unasked (a frequency change as IF / OI).
Usage: python3 stubs/ft891.py [/dev/ttyUSB9]
"""
import os
import pty
import signal
import sys
import tty

state = {"FA": "007074000", "FB": "014074000", "MD0": "2", "AI": "0", "EX0203": "08"}
known = set(state)


def info(code, freq):
    # memory channel, frequency, clarifier, rx/tx clar, mode, vfo, ctcss, 00, shift
    return "%s001%s+000000%s00000" % (code, freq, state["MD0"])


def answer(code):
    if code == "ID":
        return "ID0650;"
    if code in ("IF", "OI"):
        return info(code, state["FA" if code == "IF" else "FB"]) + ";"
    return code + state[code] + ";" if code in state else "?;"


def handle(cmd):
    if cmd.startswith("EX") and len(cmd) > 6:
        code = cmd[:6]
    else:
        code = max((k for k in known if cmd.startswith(k) and len(cmd) > len(k)), key=len, default=None)
    if code is None:
        known.add(cmd)
        return answer(cmd)
    state[code] = cmd[len(code):]
    if state["AI"] != "1":
        return ""
    if code in ("FA", "FB"):
        return answer("IF" if code == "FA" else "OI")
    return answer(code) + (answer("IF") if code == "MD0" else "")


def main():
    link = sys.argv[1] if len(sys.argv) > 1 else "/dev/ttyUSB9"
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    master, slave = pty.openpty()
    tty.setraw(slave)
    if os.path.lexists(link):
        os.remove(link)
    os.symlink(os.ttyname(slave), link)
    print("FT-891 stand-in on %s -> %s" % (link, os.ttyname(slave)), flush=True)
    buf = ""
    try:
        while True:
            buf += os.read(master, 1024).decode("ascii", "replace")
            while ";" in buf:
                cmd, buf = buf.split(";", 1)
                reply = handle(cmd.strip())
                if reply:
                    os.write(master, reply.encode("ascii"))
    finally:
        os.remove(link)


if __name__ == "__main__":
    main()
