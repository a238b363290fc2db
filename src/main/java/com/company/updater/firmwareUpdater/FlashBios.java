/*
 * Puts a serial-connected device into bootloader mode and writes a firmware image to it over jssc.
 * loadBiosFile turns the file into 258-byte frames: a start byte, 256 data bytes and a checksum.
 * findAndPrepareToBoot probes with ENQ at each baud rate, sends the switch command if the device
 * answers in normal mode, reopens the port and moves the bootloader to the requested rate.
 * flashBios does no probing; it sets the port to the given rate and streams the frames between
 * start and finish commands, each answered by a single ACK. findAndPrepareToBoot,
 * foundOutDeviceAll(String) and flashBios each open a PortWrapper through connectTo and close it
 * on exit.
 */
package com.company.updater.firmwareUpdater;

import com.company.updater.UpdaterUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlashBios {
    /**
     * Probe byte written by readEnq; a single ACK back means normal mode, one of the two-byte
     * versions below means bootloader.
     */
    private static final byte[] ENQ = new byte[]{(byte) 0x05};

    private static final Logger log = LoggerFactory.getLogger(FlashBios.class);
    /**
     * Exact two-byte replies that isBootloaderVersion accepts; any other length or content is no
     * match.
     */
    private static final byte[] BIOS_VERSION_PIRIT2F = new byte[]{0, 4};
    private static final byte[] BIOS_VERSION_FM = new byte[]{0, 5};

    /**
     * Single byte isAck expects, both as the normal-mode reply to ENQ and as acknowledgement of
     * each flashing command and frame.
     */
    private static final byte[] ACK = new byte[]{(byte) 0x06};
    /**
     * Payload per frame; with START_PACKET in front and the checksum behind, each frame is 258
     * bytes.
     */
    private static final int CHUNK_SIZE = 256;
    private static final byte START_PACKET = (byte) 0x02;
    private static final byte[] START_FLASHING = new byte[]{(byte) 0x01};
    private static final byte[] FINISH_FLASHING = new byte[]{(byte) 0x04};

    /**
     * Written as-is by switchToBootLoader while the device answers in normal mode.
     */
    private static final byte[] SWITCH_TO_BL = new byte[]{(byte) 0x00, (byte) 0x62, (byte) 0x4F, (byte) 0x5F, (byte) 0x6F, (byte) 0x54};

    // ----- END CONSTANTS ----
    public byte[][] loadBiosFile(File biosFile) throws FlashBiosException {
        // Rejecting an empty file up front keeps totalParts at one or more.
        if (biosFile.length() == 0) {
            throw new FlashBiosException("Проблемы с файлом прошивки: нулевой размер");
        }

        byte[][] partsToWrite = null; // результат
        FileInputStream is = null;
        try {
            is = new FileInputStream(biosFile);


            // Example: a 600-byte file gives 2 full parts and a rest of 88, so Math.min adds one
            // part and totalParts is 3; a 512-byte file gives exactly 2.
            int fullPartsCount = (int)biosFile.length() / CHUNK_SIZE;
            int restPart = (int)biosFile.length() % CHUNK_SIZE;
            int totalParts = fullPartsCount + Math.min(restPart, 1);
            // New arrays are zero-filled, so the checksum byte at index 257 starts at 0 before the
            // summing loop.
            partsToWrite = new byte[totalParts][CHUNK_SIZE + 2]; // чанки для прошивки
            for (int i = 0; i < totalParts; i++) {
                byte[] chunkBuffer = partsToWrite[i];
                chunkBuffer[0] = START_PACKET;
                int read = is.read(chunkBuffer, 1, CHUNK_SIZE);
                // Only a short read is padded: for the 88-byte tail in the example, indexes 89 to
                // 256 become 0xFF.
                if (read < CHUNK_SIZE) {
                    // дополнение последнего чанка массивом FF FF FF ...
                    for (int j = 1 + read; j < CHUNK_SIZE + 1 ; j++) {
                        chunkBuffer[j] = (byte) 0xFF;
                    }
                }

                // Byte addition wraps modulo 256, so the checksum is the low byte of the sum of
                // all 256 payload bytes, padding included; e.g. 0x80 plus 0x90 leaves 0x10.
                for (int j = 1; j < CHUNK_SIZE + 1; j++) {
                    // подсчет контрольной суммы
                    chunkBuffer[CHUNK_SIZE + 1] += chunkBuffer[j];
                }
            }
        } catch (IOException e) {
            throw new FlashBiosException("Проблемы с файлом прошивки", e);
        }finally {
            // A failure on close is ignored so it cannot replace the result or the exception from
            // the try block.
            if(is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        log.debug("FW file {} loaded as {} parts to flash (total FW size {} bytes)",
                biosFile.getPath(), partsToWrite.length, biosFile.length());

        return partsToWrite;
    }


    public PortWrapper connectTo(String portName) throws SerialPortException {
        return connectTo(portName, 5, 2000);
    }

    /**
     * Returns on the first successful open; after each failure it sleeps timeout milliseconds,
     * even after the last attempt, then throws the last SerialPortException. An interrupt during
     * the sleep restores the flag and rethrows the current failure at once.
     */
    public PortWrapper connectTo(String portName, int attempts, int timeout) throws SerialPortException {
        SerialPortException spe = null;
        for (int i = 1; i <= attempts; i++) {
            try {
                PortWrapper serialPort = open(portName);
                log.info("Connecting to {} ({}/{}): connected", portName, i, attempts);
                return serialPort;
            } catch (SerialPortException e) {
                spe = e;
                log.info("Connecting to {} ({}/{}): {}", e.getPortName(), i, attempts, e.getExceptionType());
                try {
                    Thread.sleep(timeout);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
        throw spe;
    }

    private PortWrapper open(String portName) throws SerialPortException {
        SerialPort serialPort = new SerialPort(portName);
        serialPort.openPort();
        return new PortWrapper(serialPort);
    }

    /**
     * Reply length decides the mode: empty if no byte comes within 2000 ms, one byte if no second
     * follows within 100 ms, otherwise two bytes, so a single ACK and a two-byte version are told
     * apart.
     */
    private byte[] readEnq(PortWrapper port) throws SerialPortException {
        SerialPort serialPort = port.getPort();
        serialPort.writeBytes(ENQ);
        logWrite(ENQ);
        byte[] firstByte = null;
        try {
            firstByte = serialPort.readBytes(1, 2000);
            logRead(firstByte);
        } catch (SerialPortTimeoutException e) {
            // читаем одну байту:
            // если SerialPortTimeoutException то байт нет
        }

        if (firstByte == null) {
            return new byte[0];
        }

        byte[] secondByte;
        try {
            secondByte = serialPort.readBytes(1, 100);
        } catch (SerialPortTimeoutException e) {
            return firstByte;
        }

        if (secondByte == null || secondByte.length != 1) {
            return firstByte;
        }

        logRead(secondByte);

        return new byte[]{firstByte[0], secondByte[0]};
    }

    private void readGarbage(SerialPort serialPort) throws SerialPortException {
        readAnswer("garbage", serialPort);
    }

    /**
     * Waits up to 1000 ms for a first byte, then takes whatever is already buffered; both are only
     * logged, and silence is not an error. Used to drain stale input and to consume replies whose
     * content is not checked.
     */
    private void readAnswer(String message, SerialPort serialPort) throws SerialPortException {
        try {
            logRead(message, serialPort.readBytes(1, 1000));
            logRead(message, serialPort.readBytes());
        } catch (SerialPortTimeoutException e) {
            // no answer within the timeout
        }
    }



    /**
     * Probes the preferred rate alone first, then every rate in the set in enum declaration order,
     * fastest first.
     */
    private DeviceState foundOutDevice(PortWrapper port, BaudRate baudRate, EnumSet<BaudRate> baudRates) throws SerialPortException {
        DeviceState deviceState = foundOutDevice(port, baudRate);
        if (deviceState != null) {
            return deviceState;
        }

        return foundOutDevice(port, baudRates.toArray(new BaudRate[0]));
    }

    public DeviceState foundOutDeviceAll(PortWrapper port) throws SerialPortException {
        return foundOutDevice(port, BaudRate.B115200, BaudRate.B57600, BaudRate.B19200);
    }

    public DeviceState foundOutDeviceAll(final String portName) throws SerialPortException {
        return foundOutDevice(portName, BaudRate.B115200, BaudRate.B57600, BaudRate.B19200);
    }

    private DeviceState foundOutDevice(final String portName, final BaudRate... baudRates) throws SerialPortException {
        try (PortWrapper port = connectTo(portName)) {
            return foundOutDevice(port, baudRates);
        }
    }

    /**
     * For each rate in the given order it sets the local port speed, drains bytes left from the
     * previous speed, then sends ENQ. The first rate with a recognized reply wins; null if none,
     * with the port left at the last rate tried.
     */
    private DeviceState foundOutDevice(PortWrapper port, BaudRate... baudRates) throws SerialPortException {
        for (BaudRate rate : baudRates) {
            log.debug("Setting baud rate to {}", rate);
            port.setBaudRate(rate);
            readGarbage(port.getPort());

            BiosMode mode = foundOutDeviceMode(port);
            if (mode != null) {
                DeviceState deviceState = new DeviceState(mode, rate);
                log.info("Device found on {} in {} mode", deviceState.getBaudRate().getValue(), deviceState.getMode());
                return deviceState;
            }
        }

        return null;
    }

    /**
     * Null for no reply or an unrecognized one, which makes the caller move on to the next rate.
     */
    private BiosMode foundOutDeviceMode(PortWrapper port) throws SerialPortException {
        byte[] ack = readEnq(port);
        if (isAck(ack)) {
            return BiosMode.NORMAL;
        }

        if(isBootloaderVersion(ack)) {
            return BiosMode.BOOTLOADER;
        }

        return null;
    }

    private boolean isAck(byte[] response) {
        return response.length == 1 && response[0] == ACK[0];
    }

    private boolean isBootloaderVersion(byte[] response) {
        return Arrays.equals(response, BIOS_VERSION_PIRIT2F) || Arrays.equals(response, BIOS_VERSION_FM);
    }

    /**
     * True only when the device is found in bootloader mode after the rate change, false when it
     * is not found or not switched. After the switch command the first port is closed, a new one
     * opened and all three rates searched again, 19200 before 57600.
     */
    public boolean findAndPrepareToBoot(final String portName, BaudRate bootLoaderBaudRate) throws SerialPortException {
        DeviceState deviceState;
        try (PortWrapper portWrapper = connectTo(portName)) {
            deviceState = foundOutDeviceAll(portWrapper);
            if (deviceState == null) {
                log.error("Device not found on {}", portName);
                return false;
            }

            if (deviceState.getMode() == BiosMode.BOOTLOADER) {
                return checkAndSetBlBaudRate(portWrapper, bootLoaderBaudRate, deviceState.getBaudRate());
            }

            switchToBootLoader(portWrapper);
        }

        try (PortWrapper portWrapper = connectTo(portName)) {
            DeviceState switchedDevice = foundOutDevice(portWrapper, BaudRate.B115200, BaudRate.B19200, BaudRate.B57600);
            if (switchedDevice == null) {
                log.error("Device not found after switching to bootloader");
                return false;
            }

            if (switchedDevice.getMode() != BiosMode.BOOTLOADER) {
                log.error("Device not switched to bootloader");
                return false;
            }

            readGarbage(portWrapper.getPort());
            return checkAndSetBlBaudRate(portWrapper, bootLoaderBaudRate, switchedDevice.getBaudRate());
        }
    }

    /**
     * An interrupt during the pause ends it early and only restores the interrupt flag; the method
     * then returns normally.
     */
    private void switchToBootLoader(PortWrapper port) throws SerialPortException {
        readGarbage(port.getPort()); // clean if previous Interrupted
        log.info("Switching to BOOTLOADER mode");
        write(port, SWITCH_TO_BL);
        readAnswer("switchToBl", port.getPort());
        // даем устройству время переключиться
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * baudRate is the rate the device answers at now. After the change command and a 1000 ms pause
     * only the new rate is probed; failing that, after another 1000 ms, the new rate and then all
     * others. Example: target B57600 tries 57600, then 57600, 115200, 19200. In the fallback the
     * result depends only on the mode found.
     */
    private boolean checkAndSetBlBaudRate(PortWrapper port, BaudRate bootLoaderBaudRate, BaudRate baudRate) throws SerialPortException {
        if (baudRate == bootLoaderBaudRate) {
            log.info("Device already in expected baud rate {}", bootLoaderBaudRate);
            return true;
        }

        log.info("Changing bootloader baud rate to {}", bootLoaderBaudRate);
        setBaudRateToBl(port, bootLoaderBaudRate);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        DeviceState preparedDevice = foundOutDevice(port, bootLoaderBaudRate); // пробуем
        if (preparedDevice != null && preparedDevice.getMode() == BiosMode.BOOTLOADER) {
            return true;
        }

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // если не вышло проверяем все бодрейты
        preparedDevice = foundOutDevice(port, bootLoaderBaudRate, EnumSet.complementOf(EnumSet.of(bootLoaderBaudRate)));
        if (preparedDevice == null) {
            log.error("Device not found after changing baud rate");
            return false;
        }

        if (preparedDevice.getMode() != BiosMode.BOOTLOADER) {
            log.error("Device not switched to bootloader");
            return false;
        }
        return true;
    }

    /**
     * Sends 0x07 followed by the new rate's bootloader index, e.g. 0x02 for B57600; the local port
     * speed changes only when foundOutDevice probes afterwards.
     */
    private void setBaudRateToBl(final PortWrapper port, BaudRate newBaudRate) throws SerialPortException {
        readGarbage(port.getPort());
        write(port, new byte[]{0x07, newBaudRate.getBlIndex()});
        readAnswer("setBaudRate", port.getPort());
    }

    private void write(final PortWrapper port, final byte[] bytes) throws SerialPortException {
        SerialPort serialPort = port.getPort();
        serialPort.writeBytes(bytes);
        logWrite(bytes);
    }

    private void logRead(byte[] read) {
        logRead("", read);
    }

    private void logRead(String message, byte[] read) {
        if (read == null) {
            return;
        }
        log.info("--> {} {}", UpdaterUtils.bytesToHex(read, read.length), message);
    }

    private void logWrite(byte[] write) {
        log.info("<-- {}", UpdaterUtils.bytesToHex(write, write.length));
    }


    /**
     * Each of the three reads throws SerialPortTimeoutException on timeout; a wrong reply is
     * logged and the method returns without sending the remaining frames or the finish command.
     */
    public void flashBios(final String portName, BaudRate baudRate, final byte[][] writeDataCommands)
            throws SerialPortException, SerialPortTimeoutException {

        try (PortWrapper port = connectTo(portName)) {
            port.setBaudRate(baudRate);

            // очистка очереди (если остался мусор после предыдущего запуска)
            readGarbage(port.getPort());

            log.debug("Starting flashing");
            write(port, START_FLASHING);
            byte[] read = port.getPort().readBytes(1, 10000); // ждем ACK до 10 секунд
            logRead(read);

            if (!isAck(read)) {
                log.error("Error on start flashing");
                return;
            }

            int totalParts = writeDataCommands.length;
            int counter = 1;
            int lastPercent = 0;
            for (byte[] writeCommand : writeDataCommands) {
                // Frames bypass write(), so chunk data is not logged byte by byte.
                port.getPort().writeBytes(writeCommand);

                byte[] ackOnPart = port.getPort().readBytes(1, 1000);
                if (!isAck(ackOnPart)) {
                    log.error("Error on flashing block {}/{}", counter, totalParts);
                    return;
                }

                if (counter == 1) {
                    log.debug("Written 0% ({}/{})", counter, totalParts);
                } else if (counter == totalParts) {
                    log.debug("Written 100% ({}/{})", counter, totalParts);
                } else {
                    // Example with 40 parts: counter 2 gives 5 and is logged, counter 3 gives 7.5,
                    // rounded to 8 and skipped; lastPercent stops a repeat when two counters round
                    // to the same multiple of 5.
                    int currentPercent = (int) Math.round((double) counter / totalParts * 100);
                    if (currentPercent % 5 == 0 && lastPercent != currentPercent && currentPercent != 100) {
                        lastPercent = currentPercent;
                        log.debug("Written {}% ({}/{})", currentPercent, counter, totalParts);
                    }
                }

                counter = counter + 1;
            }


            log.debug("Finishing flashing");
            write(port, FINISH_FLASHING);
            byte[] finished = port.getPort().readBytes(1, 2000);
            logRead(finished);

            if (!isAck(finished)) {
                log.error("Error on finish flashing");
                return;
            }
        }
    }

}
