/*
 * Probes each serial port the system reports, one at a time. For each port it builds a writer,
 * which sets 9600 baud, 8 data bits, one stop bit and no parity. It then opens the port, sends a
 * text header followed by a fixed byte sequence, and closes it. A port that fails to open is
 * reported and skipped, so one bad port does not stop the scan.
 */
package com.dormerix.timer.tools;

import com.fazecast.jSerialComm.SerialPort;

public class RADisplayTest {

  public static void main(String[] args) {
    SerialPort[] ports = SerialPort.getCommPorts();
    for(SerialPort p : ports) {
      System.out.println("Trying " + p.getSystemPortPath() + " " + p.getPortDescription());
      SerialPortWriter writer = new SerialPortWriter(p);
      if (writer.openPort()) {
        System.out.println("Port opened successfully.");
        writer.writeNumber("-1");
        writer.closePort();
        System.out.println("Port closed.");
      } else {
        System.out.println("Failed to open port.");
      }
    }
  }

  static class SerialPortWriter {
    private final SerialPort serialPort;

    public SerialPortWriter(SerialPort serialPort) {
      this.serialPort = serialPort;
      // These settings are applied before the port is opened. With a blocking write timeout of 0,
      // writeBytes waits until the data is sent rather than returning early.
      this.serialPort.setComPortParameters(9600, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
      this.serialPort.setComPortTimeouts(SerialPort.TIMEOUT_WRITE_BLOCKING, 0, 0);
    }
    
    public boolean openPort() {
      return this.serialPort.openPort();
    }
    
    public void closePort() {
      this.serialPort.closePort();
    }
    
    public void writeNumber(String numberStr) {
      // If the port is closed, writing is skipped and a message is printed, so callers must call
      // openPort first and check its result.
      if (this.serialPort.isOpen()) {
        String header = "\n\nPerformance Timing Systems Inc. Timer Sequential Mode Rev 0\n\n";
        this.serialPort.writeBytes(header.getBytes(), header.getBytes().length);
        
        
        byte[] displayBytes = new byte[]{13, 8, 8, 8, 8, 48, 48, 13};
        this.serialPort.writeBytes(displayBytes, displayBytes.length);
      } else {
        System.out.println("Port is not open. Unable to write data.");
      }
    }
  }
  
}
