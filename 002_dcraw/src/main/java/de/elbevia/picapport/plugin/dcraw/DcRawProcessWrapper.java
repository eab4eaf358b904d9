/*
 * Runs one external command to completion inside the constructor, draining stdout and stderr on
 * two threads so neither pipe can fill and stall the process. Stdout goes either byte for byte
 * into a file or, like stderr, into a string. The getters are meaningful once the constructor
 * returns, since it waits for the process and both threads.
 */
package de.elbevia.picapport.plugin.dcraw;

import de.elbevia.picapport.plugins.IPicApportPlugInLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class DcRawProcessWrapper
{

	private IPicApportPlugInLogger logger;
	private StringWriter swStdOut;
	private StringWriter swStdErr;
	private int status;

	/**
	 * Captures stdout as text rather than into a file.
	 */
	public DcRawProcessWrapper( IPicApportPlugInLogger logger, File pluginDirectory, List cmd )
			throws Exception
	{
		this( logger, pluginDirectory, cmd, null );
	}

	/**
	 * The raw List is handed to ProcessBuilder, so its elements must be strings; if the program
	 * cannot be started, start throws and the exception reaches the caller.
	 */
	@SuppressWarnings( "unchecked" )
	public DcRawProcessWrapper( IPicApportPlugInLogger logger, File pluginDirectory, List cmd,
			File outFile )
					throws Exception
	{
		this.logger = logger;

		this.swStdOut = new StringWriter();
		this.swStdErr = new StringWriter();

		this.logger.logDebugMessage( "DcRawPlugin.execute: " + cmd );
		ProcessBuilder pb = new ProcessBuilder( cmd );
		if ( pluginDirectory != null )
		{
			pb.directory( pluginDirectory );
		}
		Process process = pb.start();

		// Store process output to file or to variable?
		Thread tHandleStdOut = null;
		if ( outFile != null )
		{
			tHandleStdOut = new StreamHandlerBinaryFile( process.getInputStream(), outFile );
		} else
		{
			tHandleStdOut = new StreamHandlerString( process.getInputStream(), new PrintWriter( this.swStdOut, true ) );
		}
		Thread tHandleStdErr = new StreamHandlerString( process.getErrorStream(), new PrintWriter( this.swStdErr,
				true ) );

		tHandleStdOut.start();
		tHandleStdErr.start();

		// The process may exit before the threads have drained its last output, so the joins
		// ensure the writers hold everything before the getters are used.
		this.status = process.waitFor();
		tHandleStdOut.join();
		tHandleStdErr.join();
	}

	public String getErrors()
	{
		return this.swStdErr.toString();
	}

	public String getSwStdOut()
	{
		return this.swStdOut.toString();
	}

	public int getStatus()
	{
		return this.status;
	}

	/**
	 * Deletes the output file and then copies the stream into it byte by byte, so a fresh file
	 * exists even when the command writes nothing; I/O errors are only printed.
	 */
	class StreamHandlerBinaryFile extends Thread
	{
		private InputStream in;
		private File outFile;

		StreamHandlerBinaryFile( InputStream inStream, File outFile )
		{
			this.in = inStream;
			this.outFile = outFile;
		}

		@Override
		public void run()
		{
			this.outFile.delete();
			try ( BufferedInputStream in = new BufferedInputStream( this.in, 100_000 );
					BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream( this.outFile ), 100_000 ); )
			{
				int read;
				while ( ( read = in.read() ) != -1 )
				{
					bos.write( read );
				}
			} catch ( IOException e )
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Re-emits lines with println, so line endings become the platform's; decoding uses the
	 * default charset.
	 */
	class StreamHandlerString extends Thread
	{
		private InputStream in;
		private PrintWriter pw;

		StreamHandlerString( InputStream inStream, PrintWriter pw )
		{
			this.in = inStream;
			this.pw = pw;
		}

		@Override
		public void run()
		{
			try ( BufferedReader bisr = new BufferedReader( new InputStreamReader( this.in ) ); )
			{
				String readLine = null;
				while ( ( readLine = bisr.readLine() ) != null )
				{
					this.pw.println( readLine );
				}
			} catch ( Exception e )
			{
				e.printStackTrace();
			}
		}
	}
}
