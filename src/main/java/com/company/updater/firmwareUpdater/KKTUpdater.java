/*
 * Updates a fiscal device's firmware over a serial port, then checks that the device answers and
 * restarts its work. update first stops the proxy and agent through ClientUpdater, and returns
 * that result at once if it carries an error. Otherwise updateFw loads the BIOS file once and
 * retries flashing at falling baud rates through FlashBios. After that, waitConnectionWithKKT
 * pings the device until it answers or a deadline passes. Last, startWorkKKT reads the device's
 * date and time and sends them back with command 0x10. Both portName and the 8000 ms timeout are
 * shared by the pinging and command helpers.
 */
package com.company.updater.firmwareUpdater;

import com.company.updater.ErrorMsg;
import com.company.updater.PiritProlocol.ByteArrayLog;
import com.company.updater.PiritProlocol.ComPacket;
import com.company.updater.PiritProlocol.ComPacketReader;
import com.company.updater.PiritProlocol.DataTimeKKT;
import com.company.updater.PiritProlocol.PackageReader;
import com.company.updater.PiritProlocol.SerialWriterThread;
import com.company.updater.UpdaterUtils;
import com.company.updater.softwareUpdater.ClientUpdater;

import java.io.File;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KKTUpdater {

    private static final Logger LOG = LoggerFactory.getLogger(ClientUpdater.class);
    public static final String KSL_NAME_WIN = "KSL.exe";
    public static final String KSL_NAME_NIX = "KslCo";

    /**
     * Baud rates for the flashing attempts, tried in the order 115200, 115200, 57600, 19200.
     */
    public static BaudRate baudRate115200 = BaudRate.B115200;
    public static BaudRate baudRate57600 = BaudRate.B57600;
    public static BaudRate baudRate19200 = BaudRate.B19200;
    /**
     * One deadline, used both for how long waitConnectionWithKKT keeps pinging and for how long
     * invokeCommandKKT waits for a reply packet.
     */
    private static long kktStartTimeTimeOut = 8000;
    private final FlashBios flashBios;
    private String homePath = "";
    private String portName = "";


    public KKTUpdater(String homePath) {
        this.homePath = homePath;
        flashBios = new FlashBios();
    }

    /**
     * Returns a three-element status array: result[0] is null or "SUCCESS" on success, or "ERROR"
     * with a code in [1] and a message in [2]; portNum is also stored in portName for the later
     * helpers.
     */
    public String[] update(String firmwareName, final String portNum) {
        portName = portNum;
        // The delay between flashing attempts: 5000 ms on Linux and 3000 ms elsewhere.
        long timeOut = 5000;
        String[] result;
        if (isLinux()) {
            result = ClientUpdater.stopComProxyAndAgentNix();
        } else {
            timeOut = 3000;
            result = ClientUpdater.stopComProxyAndAgentWin();
        }
        // A non-null first slot from the stop step means it failed, so no flashing is tried.
        if (result[0] != null) {
            return result;
        }
        try {
            // waitConnectionWithKKT and startWorkKKT run even when updateFw reports ERROR, and
            // they do not change the returned array.
            result = updateFw(firmwareName, portNum, timeOut);
            waitConnectionWithKKT();
            startWorkKKT();
        } catch (FlashBiosException e) {
            // These writes go into whatever array result holds at the time of the exception, so
            // that array must have at least three slots.
            result[0] = "ERROR";
            result[1] = "1";
            result[2] = e.getMessage();
        } catch (InterruptedException e) {
           Thread.currentThread().interrupt();
            result[0] = "ERROR";
            result[1] = "1";
            result[2] = ErrorMsg.ERROR_FW_BIOS_INTERRUPTED;
        }
        return result;
    }

    private boolean isLinux() {
        if (!(System.getProperty("os.name").toLowerCase().contains("linux"))) {
            return false;
        }
        return true;
    }

    /**
     * Gives up silently: neither a timeout nor an interrupt is reported to the caller.
     */
    private void waitConnectionWithKKT() {
        long kktStartTime = System.currentTimeMillis();
        // With the 8000 ms deadline and 3000 ms sleeps, pings start at about 0, 3000, 6000 and
        // 9000 ms, and the loop breaks after the fourth ping if that one fails too; each ping adds
        // at least 200 ms to this.
        while (!pingKKT(portName)) {
            if (kktStartTime + kktStartTimeTimeOut <= System.currentTimeMillis()) {
                break;
            }
            try {
                Thread.sleep( 3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Sends one framed command at 57600 8N1 and returns the first packet parsed from the reply, or
     * null on a stalled write, a timeout or any exception; the port is closed in every case.
     */
    private static synchronized ComPacket invokeCommandKKT(final String portName, final int cmd, final String... params) {
        SerialPort serialPort = new SerialPort(portName);
        ComPacketReader comPacketReader = new ComPacketReader();
        try {
            PackageReader packageReader = new PackageReader(false, comPacketReader);
            serialPort.openPort();
            //Set parameters
            serialPort.setParams(BaudRate.B57600.getValue(), SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            //запустим отдельный поток на запись
            SerialWriterThread serialWriterThread = new SerialWriterThread(serialPort, UpdaterUtils.makeCommand(cmd, (byte) 0x01, params));
            serialWriterThread.start();
            try {
                // The writer gets 500 ms; if it is still running after that, the write is treated
                // as hung.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (serialWriterThread.isAlive()) {
                // процесс записи завис
                serialWriterThread.interrupt();
                return null;
            }

            long timePoint = System.currentTimeMillis();
            // Feeds incoming bytes into PackageReader, which fills comPacketReader, until a packet
            // is complete or kktStartTimeTimeOut passes; empty reads back off for 100 ms.
            while (comPacketReader.getResult() == null && timePoint + kktStartTimeTimeOut > System.currentTimeMillis()) {
                byte[] data = serialPort.readBytes();
                if (data != null && data.length > 0) {
                    LOG.info(" read --> {}", new ByteArrayLog(data, data.length));
                    packageReader.write(data, data.length);
                } else {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            LOG.info(" read comPacket --> {}", comPacketReader.getResult());
            return comPacketReader.getResult();

        } catch (Exception e) {
            LOG.error("Error invokeCommandKKT {}", e);
            return null;
        } finally {
            try {
                serialPort.closePort();
            } catch (SerialPortException e) {
                LOG.error("Error closePort {}", e);
            }
        }
    }

    /**
     * Проверим доступность ККТ
     */
    private synchronized boolean pingKKT(final String portName) {
        SerialPort serialPort = new SerialPort(portName);
        ComPacketReader comPacketReader = new ComPacketReader();
        try {
            PackageReader packageReader = new PackageReader(false, comPacketReader);
            serialPort.openPort();
            //Set parameters
            serialPort.setParams(BaudRate.B57600.getValue(), SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            //запустим отдельный поток на запись
            SerialWriterThread serialWriterThread = new SerialWriterThread(serialPort, new byte[]{0x05});
            serialWriterThread.start();
            try {
                Thread.sleep( 200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (serialWriterThread.isAlive()) {
                // процесс записи завис
                serialWriterThread.interrupt();
                return false;
            }

            byte[] data = serialPort.readBytes();
            if (data != null && data.length > 0) {
                LOG.info(" read --> {}", new ByteArrayLog(data, data.length));
                packageReader.write(data, data.length);
            } else {
                return false;
            }

            // If no complete packet was parsed, getResult() is null, and the resulting exception
            // is caught below and turns into false.
            return comPacketReader.getResult().testCommand((byte) 0x06);
        } catch (Exception e) {
            LOG.error("Error pingKKT {}", e);
            return false;
        } finally {
            try {
                if (serialPort.isOpened()) {
                    serialPort.closePort();
                }
            } catch (SerialPortException e) {
                LOG.error("Error closePort {}", e);
            }
        }
    }


    /**
     * Invoke 0x13
     */
    private DataTimeKKT getDataTimeKKT() {
        if (portName != null) {
            try {
                LOG.info("Make getDataTimeKKT");
                // The single empty string makes makeCommand build the command with one empty
                // parameter.
                ComPacket dataTimePacket = invokeCommandKKT(portName, 0x13, "");
                if (dataTimePacket == null) {
                    return null;
                } else {
                    return new DataTimeKKT(dataTimePacket.getPacketValueByIndex(0), dataTimePacket.getPacketValueByIndex(1));
                }
            } catch (Exception e) {
                LOG.error("Error getDataTimeKKT {}", e);
            }
        }
        return null;
    }


    /**
     * Invoke 0x10
     */
    private void startWorkKKT() {
        if (portName != null) {
            try {
                LOG.info("Make Start Work KKT");
                DataTimeKKT dataTimeKKT = getDataTimeKKT();
                if (dataTimeKKT != null) {
                    invokeCommandKKT(portName, 0x10, dataTimeKKT.getDate(), dataTimeKKT.getTime());
                }
            } catch (Exception e) {
                LOG.error("Error startWorkKKT", e);
            }
        }
    }

    /**
     * The firmware file is loaded once and reused; an exit code of 1 means try again, so there are
     * at most four attempts, with millis of sleep before each retry.
     */
    private String[] updateFw(String fwName, String portNum, long millis) throws InterruptedException, FlashBiosException {
        LOG.info("Starting FW update process");
        File biosFile = new File(getFirmWareName( fwName));
        byte[][] biosParts = flashBios.loadBiosFile(biosFile);
        String [] resultData = new String[3];
        LOG.info("First attempt on {}", baudRate115200);
        int exitStatus = loadFirmWare(biosParts, portNum, baudRate115200);

        if (exitStatus == 1) {
            Thread.sleep(millis);
            LOG.info("Second attempt on {}", baudRate115200);
            exitStatus = loadFirmWare(biosParts, portNum, baudRate115200);
        }

        if (exitStatus == 1) {
            Thread.sleep(millis);
            LOG.info("Third attempt on {}", baudRate57600);
            exitStatus = loadFirmWare(biosParts, portNum, baudRate57600);
        }

        if (exitStatus == 1) {
            Thread.sleep(millis);
            LOG.info("Last attempt on {}", baudRate19200);
            exitStatus = loadFirmWare(biosParts, portNum, baudRate19200);
        }

        LOG.info("FW process finished. Exit code: {}", exitStatus);
        // Any exit code other than 0 after the last attempt is reported as a loading error.
        if (exitStatus == 0) {
            resultData[0] = "SUCCESS";
            resultData[1] = "";
            resultData[2] = "";
        } else {
            resultData[0] = "ERROR";
            resultData[1] = "1";
            resultData[2] = ErrorMsg.ERROR_FW_LOADING;
        }
        return resultData;
    }

    /**
     * On other systems the bare name is returned, so it resolves against the process's working
     * directory.
     */
    private String getFirmWareName(String firmWareName) {
        if (isLinux()) {
            // On Linux homePath is prefixed with no separator added, so it must end with one.
            return  homePath + firmWareName;
        }
        return firmWareName;
    }

    /**
     * Returns 0 when the device comes back in NORMAL mode, and 1 when the caller should retry;
     * exceptions other than FlashBiosException are wrapped and rethrown, which ends all further
     * attempts.
     */
    private int loadFirmWare(byte[][] biosParts, String portNum, BaudRate bootLoaderBaudRate) throws FlashBiosException {
        try {
            boolean nextStepCanBeDoable = flashBios.findAndPrepareToBoot(portNum, bootLoaderBaudRate);
            if (nextStepCanBeDoable) {
                flashBios.flashBios(portNum, bootLoaderBaudRate, biosParts);
                LOG.debug("Finding device after flashing...");
                // Gives the device 3000 ms to restart after flashing before connecting again.
                Thread.sleep(3000);
                // Connects through the portName field, which update sets to the same value as
                // portNum.
                try (PortWrapper portWrapper = flashBios.connectTo(portName, 10, 3000)) {
                    DeviceState deviceState = flashBios.foundOutDeviceAll(portWrapper);
                    if (deviceState != null) {
                        // Here every mode other than NORMAL means a retry, while the fallback
                        // check below retries only on BOOTLOADER.
                        if (deviceState.getMode() != BiosMode.NORMAL) {
                            LOG.error("Device in BOOTLOADER mode after flashing. Will try flashing again");
                            return 1;
                        }
                        return 0;
                    }
                }
                // Reached only when the connected probe finds no device; the wrapper has been
                // closed by then, and the device is looked up again by port name.
                DeviceState deviceState = flashBios.foundOutDeviceAll(portName);
                if (deviceState == null) {
                    LOG.error("Device not found after flashing");
                    // This exception is caught by the FlashBiosException handler below, so a
                    // missing device ends up as exit code 1 and a retry.
                    throw new FlashBiosException(ErrorMsg.ERROR_FW_NOT_FOUND_AFTER_FLASHING);
                }
                if (deviceState.getMode() == BiosMode.BOOTLOADER) {
                    LOG.error("Device in BOOTLOADER mode after flashing. Will try flashing again");
                    return 1;
                }
                return 0;
            }
        } catch (FlashBiosException e) {
            LOG.error("Error on load firmware", e);
            return 1;
        } catch (Exception e) {
            LOG.error("Error on load firmware", e);
            throw new FlashBiosException(ErrorMsg.ERROR_FW_LOADING, e);
        }
        // Reached when findAndPrepareToBoot returns false, meaning the bootloader could not be
        // prepared.
        return 1;
    }

    /**
     * Удаляет прошивку
     */
    public static void deleteFirmwarefile(String homePath, String firmawareName) {
        // Joins the two parts with File.separator, unlike getFirmWareName, which joins them on
        // Linux with no separator.
        File file = new File(homePath + File.separator + firmawareName);
        if (file.exists()) {
            LOG.info("Try delete firmware file : {}", firmawareName);
            boolean deleted = file.delete();
            if (deleted) {
                LOG.info("Firmware file deleted");
            } else {
                LOG.info("Can not delete firmware file");
            }
        }
    }
}
