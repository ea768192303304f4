package com.lanretix.market;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * @~english A wrapper for an KDDI Secure Library handle. This provide 
 * a subset of the file operations provided by {@link java.io.RandomAccessFile}.
 * @~japanese KDDI Secure Libraryの機能をホストするためのwrapperクラス
 * @} 
 */
public class KSLRandomAccessFile implements Closeable, DataInput, DataOutput {
    protected KSL.Handle handle;
    protected DataInputStream dataInputStream;
    protected DataOutputStream dataOutputStream;

    protected KSL getKSL() {
        return handle.getKSL();
    }

    /**
     *@~english Instance will be created.
     *@~japanese インスタンスを生成します。
     */
    public KSLRandomAccessFile(KSL.Handle h) {
        handle = h;
        dataInputStream = new DataInputStream(new KSLInputStream(handle));
        dataOutputStream = new DataOutputStream(new KSLOutputStream(handle));
    }

    /**
     * @~english Returns a plain {@link KSLRandomAccessFile} instance which shares the same 
     * underlying file handle as this instance (but not encrypted).
     * @~japanese 元のファイルハンドルは共有するが、暗号化を行わないKSLRandomAccessFileの新しいmを返します
     */
    public KSLRandomAccessFile getPlainRandomAccessFile() {
        return new KSLRandomAccessFile(getKSL().new PlainHandle(handle));
    }
    
    /**
     * @~english Returns a crypto {@link KSLRandomAccessFile} instance which shares the same 
     * underlying file handle as this instance (and which will always encrypt/decrypt if possible).
     * @~japanese 元のファイルハンドルは共有するが、常に暗号化/復号を行うKSLRandomAccessFileの新しいmを返します。
     * 暗号化ファイルで動作します。
     */
    public KSLRandomAccessFile getCryptoRandomAccessFile() {
        return new KSLRandomAccessFile(getKSL().new CryptoHandle(handle));
    }
    
    /**
     * @~english Closes the file handle.
     * Similar to {@link java.io.RandomAccessFile} this class does not enforce that the file handle is closed.
     * @~japanese ファイルのハンドルを閉じます。{@link java.io.RandomAccessFile}と似ています。
     * このクラスでは、ファイルのハンドルが閉じられることを保障しません。
     */
    public void close() {
        int result = handle.close();
        if (result != KSLnative.KSL_OK)
            throw new KSLException(result);
        handle = null;
    }

    /**
     * @~english Returns the current offset of this file.
     * @~japanese ファイルの現在のオフセットを返します。
     * @return the current position in this file as an long value.
     */
    public long getFilePointer() {
        long [] result = new long [1];
        int errorCode = handle.getPos(result);
        if (errorCode != KSLnative.KSL_OK)
            throw new KSLException(errorCode);
        return result[0];
    }

    /**
     * @~english Returns the size of this file.
     * @~japanese このファイルのサイズを返します。
     * @return the size of this file as a long value.
     */
    public long length() {
        long orig = getFilePointer();
        int errorCode = handle.setPos(0, KSLnative.KSL_SEEK_END);
        if (errorCode != KSLnative.KSL_OK)
            throw new KSLException(errorCode);
        long result = getFilePointer();
        seek(orig);
        return result;
    }

    /**
     * @~english Reads up to {@code byteCount} bytes from this file into 
     * {@code buffer} starting at {@code offset}.
     *
     * When the attempted read goes past the end of the buffer, the length of 
     * what could be read is returned.
     * @~japanese 指定したオフセットから読み込み、読み込んだバイト数を返します。
     * @param buffer the array to write the bytes to
     * @param offset the index in {@code buffer} to write the first byte to
     * @param byteCount the number of bytes to attempt to read
     * @return the number of bytes read, or -1 if the buffer is empty and the 
     *         current position is at the end of the file
     */
    public int read(byte[] buffer, int offset, int byteCount) throws IOException {
        return dataInputStream.read(buffer, offset, byteCount);
    }

    /**
     * @~english Reads up to {@code buffer.length} bytes from this file into 
     * {@code buffer}.
     *
     * When the attempted read goes past the end of the buffer, the length of 
     * what could be read is returned.
     * @~japanese ファイルから byte配列に読み込み、 読み込んだバイト数を返します。
     * @param buffer the array to receive the bytes
     * @return the number of bytes read, or -1 if the buffer is empty and the 
     *         current position is at the end of the file
     */
    public int read(byte[] buffer) throws IOException {
        return dataInputStream.read(buffer);
    }

    /**
     * @~english Reads a single byte from this file.
     * @~japanese ファイルから １byt読み込みます。
     * @return -1 if the end of this file is reached, or the unsigned byte value
     *     is returned.
     */
    public int read() throws IOException {
        return dataInputStream.read();
    }

    public boolean readBoolean() throws IOException {
        return dataInputStream.readBoolean();
    }

    public byte readByte() throws IOException {
        return dataInputStream.readByte();
    }

    public char readChar() throws IOException {
        return dataInputStream.readChar();
    }

    public double readDouble() throws IOException {
        return dataInputStream.readDouble();
    }

    public float readFloat() throws IOException {
        return dataInputStream.readFloat();
    }

    /**
     * @~english Reads enough bytes of data to fill {@code buffer} completely.
     * @~japanese {@code buffer} 満杯になるまで、バイトのデータを読み込みます。
     * @param buffer the array to fill
     */
    public void readFully(byte[] buffer) throws IOException {
        dataInputStream.readFully(buffer);
    }

    /**
     * @~english Reads enough bytes of data to fill {@code buffer} completely, or
     * throws an exception if that's impossible.
     *
     * @param buffer the array to fill
     * @param offset the index in {@code buffer} to write the first byte to
     * @param length the number of bytes to attempt to read
     * @exception IOException InputStream cause an IOException
     * @exception EOFException is reached before {@code length} bytes have been read
     */
    public void readFully(byte[] buffer, int offset, int length) throws IOException {
        dataInputStream.readFully(buffer, offset, length);
    }

    public int readInt() throws IOException {
        return dataInputStream.readInt();
    }

    public String readLine() throws IOException {
        return dataInputStream.readLine();
    }

    public long readLong() throws IOException {
        return dataInputStream.readLong();
    }

    public short readShort() throws IOException {
        return dataInputStream.readShort();
    }

    public String readUTF() throws IOException {
        return dataInputStream.readUTF();
    }

    public int readUnsignedByte() throws IOException {
        return dataInputStream.readUnsignedByte();
    }

    public int readUnsignedShort() throws IOException {
        return dataInputStream.readUnsignedShort();
    }

    /**
     * @~english Seeks to {@code offset} bytes from the start of this file.
     *
     * @param offset the offset to seek to.
     */
    public void seek(long offset) {
        int errorCode = handle.setPos(offset, KSLnative.KSL_SEEK_SET);
        if (errorCode != KSLnative.KSL_OK)
            throw new KSLException(errorCode);
    }

    /**
     * @~english Sets the length of this file.
     *
     * @param newLength the new length
     */
    public void setLength(long newLength) {
        long orig = getFilePointer();
        seek(newLength);
        seek(orig);
    }
    /**
     * @~english Skips {@code count} number of bytes in this stream.
     *
     * This method will not throw an {@code IOException} if the number of bytes
     * to skip causes the position to move past the end of the stream. The
     * position will move to the end of the stream.
     *
     * @param count
     *            the number of bytes to skip.
     * @return the number of bytes actually skipped.
     */
    public int skipBytes(int count) throws IOException {
        return dataInputStream.skipBytes(count);
    }

    /**
     * @~english Writes the byte {@code oneByte} to this file. Only the least
     * significant byte of the integer {@code oneByte} is written.
     *
     * @param oneByte the byte to be written
     */
    public void write(int oneByte) throws IOException {
        dataOutputStream.write(oneByte);
    }

    /**
     * @~english Writes {@code count} bytes from the byte array {@code buffer}
     * starting at position {@code offset} to this file.
     *
     * @param buffer the buffer to be written
     * @param offset offset in buffer to get bytes
     * @param count number of bytes in buffer to write
     */
    public void write(byte[] buffer, int offset, int count) throws IOException {
        dataOutputStream.write(buffer, offset, count);
    }

    /**
     * @~english Writes the entire byte array {@code buffer} to this file.
     *
     * @param buffer the buffer.
     */
    public void write(byte[] buffer) throws IOException {
        dataOutputStream.write(buffer);
    }

    public void writeBoolean(boolean val) throws IOException {
        dataOutputStream.writeBoolean(val);
    }

    public void writeByte(int val) throws IOException {
        dataOutputStream.writeByte(val);
    }

    public void writeBytes(String val) throws IOException {
        dataOutputStream.writeBytes(val);
    }

    public void writeChar(int val) throws IOException {
        dataOutputStream.writeChar(val);
    }

    public void writeChars(String val) throws IOException {
        dataOutputStream.writeChars(val);
    }

    public void writeDouble(double val) throws IOException {
        dataOutputStream.writeDouble(val);
    }

    public void writeFloat(float val) throws IOException {
        dataOutputStream.writeFloat(val);
    }

    public void writeInt(int val) throws IOException {
        dataOutputStream.writeInt(val);
    }

    public void writeLong(long val) throws IOException {
        dataOutputStream.writeLong(val);
    }

    public void writeShort(int val) throws IOException {
        dataOutputStream.writeShort(val);
    }

    public void writeUTF(String str) throws IOException {
        dataOutputStream.writeUTF(str);
    }
}
