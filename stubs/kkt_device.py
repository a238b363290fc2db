#!/usr/bin/env python3
"""Stand-in for the fiscal register (KKT) on a pseudo-terminal, for runs and tests without the device.

It answers only what FlashBios and KKTUpdater send:
  normal mode:     ENQ -> ACK; the switch-to-bootloader sequence -> ACK and bootloader mode;
                   request frames (STX "PIRI" id cmd params ETX check) 0x13 -> date and time
                   of its clock, 0x10 -> an empty reply; each command is printed.
  bootloader mode: ENQ -> 00 04; 0x07 rate -> ACK; 0x01 -> ACK; each 258-byte packet
                   (0x02, 256 bytes, their byte sum) -> ACK, or NAK if the sum is wrong;
                   0x04 -> ACK, the received blocks written to <image-out>, back to normal mode.

Usage: python3 stubs/kkt_device.py <port-link> <image-out>
"""
import datetime
import os
import pty
import signal
import sys
import tty

STX, ETX, ENQ, ACK, NAK, FS = 0x02, 0x03, 0x05, 0x06, 0x15, 0x1C
SWITCH_TO_BL = bytes([0x00, 0x62, 0x4F, 0x5F, 0x6F, 0x54])
BLOCK_SIZE = 256


def check(frame):
    """XOR of the frame from after STX through ETX, as UpdaterUtils.calcCrc."""
    crc = 0
    for b in frame[1:]:
        crc ^= b
    return b"%02X" % crc


def reply_frame(packet_id, command, fields):
    frame = bytes([STX]) + packet_id + b"%02X" % command + b"00" + bytes([FS]).join(fields) + bytes([ETX])
    return frame + check(frame)


class Device:
    def __init__(self, master, image_out):
        self.master = master
        self.image_out = image_out
        self.bootloader = False
        self.blocks = []

    def read(self, count):
        data = b""
        while len(data) < count:
            data += os.read(self.master, count - len(data))
        return data

    def send(self, data):
        os.write(self.master, data)

    def run(self):
        while True:
            b = self.read(1)[0]
            if self.bootloader:
                self.bootloader_byte(b)
            else:
                self.normal_byte(b)

    def normal_byte(self, b):
        if b == ENQ:
            self.send(bytes([ACK]))
        elif b == SWITCH_TO_BL[0]:
            if self.read(len(SWITCH_TO_BL) - 1) == SWITCH_TO_BL[1:]:
                self.bootloader = True
                self.send(bytes([ACK]))
                print("switched to bootloader", flush=True)
        elif b == STX:
            frame = bytes([b])
            while frame[-1] != ETX:
                frame += self.read(1)
            if self.read(2) != check(frame):
                print("wrong check, frame dropped", flush=True)
                return
            packet_id, command = frame[5:6], int(frame[6:8], 16)
            params = [p.decode() for p in frame[8:-1].split(bytes([FS]))]
            print("command %02X params %s" % (command, params), flush=True)
            if command == 0x13:
                now = datetime.datetime.now()
                self.send(reply_frame(packet_id, command,
                                      [now.strftime("%d%m%y").encode(), now.strftime("%H%M%S").encode()]))
            elif command == 0x10:
                self.send(reply_frame(packet_id, command, []))

    def bootloader_byte(self, b):
        if b == ENQ:
            self.send(bytes([0x00, 0x04]))
        elif b == 0x07:
            self.read(1)
            self.send(bytes([ACK]))
        elif b == 0x01:
            self.blocks = []
            self.send(bytes([ACK]))
        elif b == STX:
            packet = self.read(BLOCK_SIZE + 1)
            if sum(packet[:BLOCK_SIZE]) % 256 == packet[BLOCK_SIZE]:
                self.blocks.append(packet[:BLOCK_SIZE])
                self.send(bytes([ACK]))
            else:
                self.send(bytes([NAK]))
        elif b == 0x04:
            with open(self.image_out, "wb") as f:
                f.write(b"".join(self.blocks))
            self.bootloader = False
            self.send(bytes([ACK]))
            print("flashed %d blocks into %s" % (len(self.blocks), self.image_out), flush=True)


def main():
    if len(sys.argv) != 3:
        sys.exit("usage: kkt_device.py <port-link> <image-out>")
    link, image_out = sys.argv[1], sys.argv[2]
    master, slave = pty.openpty()
    tty.setraw(master)
    tty.setraw(slave)  # kept open, so the updater can close and reopen the port
    if os.path.lexists(link):
        os.remove(link)
    os.symlink(os.ttyname(slave), link)
    signal.signal(signal.SIGTERM, lambda *args: sys.exit(0))
    print("ready on %s -> %s" % (link, os.ttyname(slave)), flush=True)
    try:
        Device(master, image_out).run()
    except KeyboardInterrupt:
        pass
    finally:
        os.remove(link)


if __name__ == "__main__":
    main()
