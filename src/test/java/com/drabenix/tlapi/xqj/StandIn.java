package com.drabenix.tlapi.xqj;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;

import standin.StandInServer;

/**
 * One stand-in server for the tests that need one: 127.0.0.1, a free port, user alice with
 * password secret, and its data and procedures folders under target/.
 */
final class StandIn
{
	static final Path FOLDER;

	static final StandInServer SERVER;

	static
	{
		try
		{
			FOLDER = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "standin");
			Path procedures = Files.createDirectories(FOLDER.resolve("procedures"));
			Files.writeString(procedures.resolve("twice.xq"), "declare variable $n external; $n * 2");
			SERVER = new StandInServer(0, Map.of("alice", "secret"), procedures.toFile(), 
				FOLDER.resolve("data").toFile(), false);
			SERVER.start();
		}
		catch (Exception e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	private StandIn()
	{
	}

	/**
	 * The URL of the server with the given rest: a database, parameters.
	 */
	static String url(String rest)
	{
		return "xqj:TigerLogic://alice@secret:127.0.0.1:" + SERVER.getPort() + rest;
	}

	static TLDataSource dataSource(String database) throws XQException
	{
		return new TLDataSource(url("/" + database + "?retryCount=1"));
	}

	static XQConnection connect(String database) throws XQException
	{
		return dataSource(database).getConnection();
	}
}
