package com.drabenix.util.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 *  This class contains some static utility 
 * functions that relate to reading and writing to and from streams. This list gets bigger and
 * bigger all the time, so be sure to check to see if the functionality
 * you need is already here.
 */
public final class StreamHelper
{
	/**
	 * Buffer size used when a whole stream is collected into a byte array.
	 */
	public static final int DEFAULT_COPY_SIZE = 512;

	public static final int TWO_BYTES = 2;

	public static final int FOUR_BYTES = 4;

	public static final int EIGHT_BYTES = 8;

	/**
	 * Codes for the read_flags array of the object stream copy. Each code selects how one item is
	 * read and written.
	 */
	public static final int READ_OBJECT = 0;

	public static final int READ_BYTES_SINGLE = 1;

	public static final int READ_BYTES_MULTIPLE = 2;

	public static final int READ_BYTE = 3;

	public static final int READ_SHORT = 4;

	public static final int READ_CHAR = 5;

	public static final int READ_INT = 6;

	public static final int READ_LONG = 7;

	public static final int READ_FLOAT = 8;

	public static final int READ_DOUBLE = 9;

	public static final int READ_BOOLEAN = 10;

	public static final int READ_UTF = 11;

	/**
	 * Size of both the copy buffer and the pushback capacity in copy(InputStream, OutputStream).
	 */
	private final static int MAX_BUFFER_SIZE = 4096;

	/**
	 * This method is used to read data from a byte array and write it into an
	 * OutputStream.
	 */
	public static final int copy(byte[] array, OutputStream os) throws IOException
	{
		return(copy(new ByteArrayInputStream(array), os));
	}

	/**
	 * This method is used to read data from an InputStream and write it into a
	 * byte array.
	 */
	public static final int copy(byte[] array, InputStream is) throws IOException
	{
		// Fills the array from index 0 until it is full or the stream ends. The result is below
		// array.length only at end of stream, and an empty array reads nothing.
		int offset=0, len=array.length, num_bytes=0, read;
		for (read=0; read != -1 && len !=0;) {
			read=is.read(array, offset, len);
			if (read != -1) {
				num_bytes +=read;
				offset +=read;
				len -=read;
			}
		}
		return(num_bytes);
	}

	/**
	 * This method is used to read data from an InputStream and write it into an
	 * OutputStream.
	 */
	public static final int copy(InputStream is, OutputStream os, int bufferSize) throws IOException
	{
		return(copy(is, os, new byte[bufferSize]));
	}

	/**
	 * This method is used to read data from an InputStream and write it into an
	 * OutputStream.
	 */
	public static final int copy(InputStream is, OutputStream os, byte[] buffer) throws IOException
	{
		// Copies until end of stream with no limit on the total. The output is flushed, but
		// neither stream is closed.
		int num_bytes=0;
		for (int read; (read=is.read(buffer)) != -1;) {
			os.write(buffer, 0, read);
			num_bytes +=read;
		}
		os.flush();
		return(num_bytes);
	}

	/**
	 * This method is used to read data from an InputStream and
	 * write it into an OutputStream.
	 */
	public static int copy(InputStream source, OutputStream destination) 
		                     throws IOException
	{
		byte[] buffer=new byte[MAX_BUFFER_SIZE];

		// A caller's PushbackInputStream is used directly, so bytes pushed back stay readable from
		// it afterwards. A new wrapper can hold one full buffer.
		PushbackInputStream pis=
			source instanceof PushbackInputStream ?
					(PushbackInputStream)source 
					: new PushbackInputStream (source, MAX_BUFFER_SIZE);

		int num_bytes = 0;

		eof: for (int n, al, j; (n=pis.read(buffer)) != -1;) {
			boolean checkEOF=false;
			for (j=0; j <n; j++) {
				al = buffer[j];
				al &= 0xFF;

				if (al != -1) continue;
				checkEOF=true;
				break;
			}
			if (checkEOF == false) {
				num_bytes +=n;
				destination.write(buffer, 0, n);
				continue eof;
			}
			num_bytes +=j;
			destination.write(buffer, 0, j);
			if (++j < n) pis.unread (buffer, j, n-j);
			break eof;
		}
		destination.flush();
		return(num_bytes);
	}

	/**
	 * This method is used to read data from an InputStream and
	 * write it into an OutputStream. This method also sends information about
	 * the data it read into the InputStream to a Monitor object.
	 */
	public static final int copy(InputStream is, OutputStream os, int bufferSize, Monitor monitor) throws IOException
	{
		// The monitor sees each chunk after it is written. Only the first read bytes of the buffer
		// are current; the rest holds data from earlier reads.
		int num_bytes=0;
		byte[] buffer=new byte[bufferSize];
		for (int read; (read=is.read(buffer)) != -1;) {
			os.write(buffer, 0, read);
			monitor.readEvent(buffer, read);
			num_bytes +=read;
		}
		os.flush();
		return(num_bytes);
	}

	/**
	 * This method is used to read an arbitrary number of types from an
	 * InputStream and write them into an OutputStream.
	 */
	public static final int copy(
			ObjectInputStream ois,
			ObjectOutputStream oos,
			int[] read_flags,
			int bufferSize) throws IOException
	{
		// Exactly one item is copied per flag, in order. An object, boolean, byte or single read
		// counts as 1 and a primitive counts as its width. End of stream stops the copy quietly
		// and returns the total so far.
		int totalNumBytes=0;
		int numFlags=read_flags.length;
		Object myObject;
		for (int i=0; i<numFlags; i++) 
		{
			try
			{
				switch(read_flags[i]) 
				{
					case(READ_OBJECT):
						myObject=ois.readObject();
						oos.writeObject(myObject);
						totalNumBytes++;
						break;
					case(READ_BOOLEAN):
						oos.writeBoolean(ois.readBoolean());
						totalNumBytes++;
						break;
					case(READ_BYTE):
						oos.writeByte(ois.readByte());
						totalNumBytes++;
						break;
					case(READ_BYTES_SINGLE):
						// At end of data read() returns -1 without throwing, and write() stores
						// its low byte, 0xFF.
						oos.write(ois.read());
						totalNumBytes++;
						break;
					case(READ_BYTES_MULTIPLE):
						// Copies raw bytes until ois reports no more data, using a buffer of
						// bufferSize.
						totalNumBytes +=StreamHelper.copy(ois, oos, bufferSize);
						break;
					case(READ_CHAR):
						oos.writeChar(ois.readChar());
						totalNumBytes+=StreamHelper.TWO_BYTES;
						break;
					case(READ_DOUBLE):
						oos.writeDouble(ois.readDouble());
						totalNumBytes+=StreamHelper.EIGHT_BYTES;
						break;
					case(READ_FLOAT):
						oos.writeFloat(ois.readFloat());
						totalNumBytes+=StreamHelper.FOUR_BYTES;
						break;
					case(READ_INT):
						oos.writeInt(ois.readInt());
						totalNumBytes+=StreamHelper.FOUR_BYTES;
						break;
					case(READ_LONG):
						oos.writeLong(ois.readLong());
						totalNumBytes+=StreamHelper.EIGHT_BYTES;
						break;
					case(READ_SHORT):
						oos.writeShort(ois.readShort());
						totalNumBytes+=StreamHelper.TWO_BYTES;
						break;
					case(READ_UTF):
						String s=ois.readUTF();
						oos.writeUTF(s);
						totalNumBytes+=s.getBytes().length;
						break;
					default:
						// An unknown flag ends the copy with an IOException, and oos is not
						// flushed on this path.
						throw(new IOException("The read method specified, "+read_flags[i]+" is not a valid option."));
				}
			}
			catch(EOFException eoe){
				break;
			}catch(java.lang.ClassNotFoundException cnfe){
				// Only the message of the ClassNotFoundException is kept.
				throw(new java.io.IOException(cnfe.getMessage()));
			}
		}
		oos.flush();
		return(totalNumBytes);
	}

	/**
	 * This method is used to read data from an InputStream and write it into a
	 * File.
	 */
	public static final int copy(
			InputStream is,
			File file,
			int bufferSize)
	throws IOException
	{
		// The file is created or truncated. The input stream is left open.
		OutputStream os=new BufferedOutputStream(new FileOutputStream(file));
		try {
			byte[] buffer=new byte[bufferSize];
			int totalNumberOfBytes=0;
			for (int read=0; (read=is.read(buffer))!= -1;) {
				os.write(buffer, 0, read);
				totalNumberOfBytes+=read;
			}
			os.flush();
			return(totalNumberOfBytes);
		} finally {
			os.close();
		}
	}

	/**
	 * This method is used to read data from a file and write it into an
	 * OutputStream.
	 */
	public static int copy(File file, OutputStream os, int bufferSize)
	throws IOException
	{
		// Only the file stream is closed here; os is flushed and left open.
		FileInputStream fis=new FileInputStream(file);
		try {
			int read, count=0;
			byte[] buffer=new byte[bufferSize];
			for (; (read=fis.read(buffer)) != -1; count +=read) {
				os.write(buffer, 0, read);
			}
			os.flush();
			return(count);
		} finally {
			fis.close();
		}
	}

	/**
	 * This method is used to read data from an InputStream and write it into a
	 * byte array.
	 */
	public static byte[] copy(InputStream is) throws IOException
	{
		// Holds the whole stream in memory. Closing a ByteArrayOutputStream leaves its contents
		// readable.
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		copy (is, baos, DEFAULT_COPY_SIZE);
		baos.close();
		return(baos.toByteArray());
	}

	/**
	 * This method is used to read data from an InputStream and write it into a
	 * String.
	 */
	public static String copyToString(InputStream is) throws IOException
	{
		// Bytes are decoded with the platform default charset.
		return(new String(copy(is)));
	}

	/**
	 * This method is used to read data from an InputStream and write it into an
	 * array of OutputStreams.
	 */
	public static int copy(InputStream is, OutputStream[] os, int bufferSize)
	throws IOException
	{
		// Each chunk is written to every stream, in array order, before the next read. With an
		// empty array the input is only drained.
		byte[] buffer=new byte[bufferSize];
		int len=os.length, read, count=0;
		for (; (read=is.read(buffer)) != -1; count +=read) {
			for (int i=0; i < len; i++) {
				os[i].write(buffer, 0, read);
			}
		}
		for (int i=0; i < len; i++) {
			os[i].flush();
		}
		return(count);
	}

	/**
	 * This method empties an InputStream. It
	 * is useful in situations where an InputStream needs to be released.
	 */
	public static void drain(InputStream is) throws IOException
	{
		// Reads and discards bytes until end of stream; the stream is not closed.
		BufferedInputStream bis=new BufferedInputStream (is);
		while(bis.read()!=-1);
	}

	/**
	 * This method is used to test whether or not two streams contain the same
	 * bytes.
	 */
	public static boolean compare(InputStream is1, InputStream is2)
	throws IOException
	{
		// Both streams are consumed up to the first difference, and buffering may read past it. A
		// stream that is a strict prefix of the other compares unequal, because -1 never equals a
		// byte value.
		BufferedInputStream bis1=new BufferedInputStream(is1);
		BufferedInputStream bis2=new BufferedInputStream(is2);
		int read1, read2;
		boolean same=true;
		do{
			read1=bis1.read();
			read2=bis2.read();
			same = (read1==read2);
		}while(same && (read1!=-1) && (read2!=-1));
		return(same);
	}

	/**
	 * This method compares two  streams 
	 * and returns an array contains the indexes of the bytes that show a balance difference.
	 */
	public static int[] simpleDiff(InputStream is1, InputStream is2)
	throws IOException
	{
		// Both streams are read fully. The result has one slot per byte of length difference, each
		// holding a position in the longer array that was skipped to realign it; unused slots stay
		// 0. For example, "abXc" against "abc" gives [2], and equal lengths give an empty array.
		byte[] b1, b2;
		b1=copy(is1);
		b2=copy(is2);
		int index=0,
		    arrayLen=Math.max(b1.length, b2.length),
		    loopEnd=Math.abs(b1.length-b2.length),
		    longerOffset,
		    shorterOffset;

		int[] nonBalancedArray=new int[loopEnd];          
		byte[] longerArray  =b1.length==arrayLen ? b1 : b2;
		byte[] shorterArray =b1.length==arrayLen ? b2 : b1;

		// On a mismatch only the longer array advances; otherwise both advance.
		for (longerOffset=shorterOffset=0; index < loopEnd
				&& longerOffset < longerArray.length
			       && shorterOffset < shorterArray.length;
				       ++longerOffset) {
			if (longerArray[longerOffset] != shorterArray[shorterOffset])
			nonBalancedArray[index++]=longerOffset;
			else
			++shorterOffset;
		}

		return(nonBalancedArray);
	}
}
