/*
 * Checks the two commands that write system files: add_site adds hosts entries and, unless
 * -noforward is given, a port 80 to 8080 redirect saved to iptables.conf, while map_webdav creates
 * mount folders and davfs lines in fstab. Each test starts from its own fresh copy of /etc, and
 * each run's output ends with the namespace's nat OUTPUT rules.
 */
package com.brarenex.proteus.utils;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * add_site and map_webdav run as root inside `unshare --mount --net`, with a copy of /etc bound over /etc:
 * every write lands in the copy and the iptables rules live in the private network namespace.
 */
public class RootCommandsTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Fresh per-test copy of /etc; since it is bound over /etc inside the namespace, assertions
	 * read every result from here.
	 */
	private Path _etc;

	@Before
	public void copyEtc() throws Exception {
		_etc = temp.getRoot().toPath().resolve("etc");
		ProgramRun copy = ProgramRun.exec(Map.of(), List.of("cp", "-a", "/etc", _etc.toString()));
		assertEquals(copy.output, 0, copy.exitCode);
	}

	/** Runs the program in the namespace, then lists its nat OUTPUT rules there. */
	private ProgramRun runInNamespace(List<String> asUser, String... args) throws Exception {
		// bash gets the copy's path as $0 and the program command as $@; iptables is listed even
		// when the program fails, and exit $rc keeps the program's own exit code rather than that
		// of iptables.
		List<String> wrapper = new ArrayList<String>(List.of("unshare", "--mount", "--net", "bash", "-c",
				"mount --bind \"$0\" /etc && \"$@\"; rc=$?; iptables -t nat -S OUTPUT; exit $rc", _etc.toString()));
		// asUser sits between bash and java, e.g. a setpriv prefix that drops root.
		wrapper.addAll(asUser);
		return ProgramRun.run(Map.of(), wrapper, args);
	}

	@Test
	public void addSite() throws Exception {
		Path hosts = _etc.resolve("hosts");
		ProgramRun run = runInNamespace(List.of(), "add_site", "-host", "alpha.example.test");
		assertEquals(run.output, 0, run.exitCode);
		assertThat(run.output, containsString("Site added.  Hostname: alpha.example.test; IP: 127.1.1.111"));
		String rule = "-A OUTPUT -d 127.1.1.111/32 -p tcp -m tcp --dport 80 -j REDIRECT --to-ports 8080";
		assertThat(run.output, containsString(rule));
		assertThat(Files.readString(_etc.resolve("iptables.conf")), containsString(rule));
		// The newlines on both sides require the entry to be a whole line of its own.
		assertThat(Files.readString(hosts), containsString("\n127.1.1.111 alpha.example.test\n"));

		run = runInNamespace(List.of(), "add_site", "-host", "beta.example.test", "-noforward", "-ip", "127.0.0.1");
		assertEquals(run.output, 0, run.exitCode);
		assertThat(run.output, containsString("IP: 127.1.1.112"));
		assertThat(run.output, not(containsString("REDIRECT")));
		assertThat(Files.readString(hosts), containsString("\n127.1.1.112 beta.example.test\n"));

		String before = Files.readString(hosts);
		// The duplicate check must ignore case, report the lowercase name and leave hosts
		// unchanged byte for byte.
		run = runInNamespace(List.of(), "add_site", "-host", "ALPHA.example.test");
		assertNotEquals(0, run.exitCode);
		assertThat(run.output, containsString("Host: alpha.example.test is already listed within hosts file."));
		assertEquals(before, Files.readString(hosts));

		// nobody, allowed only to read: the test classpath lies under root's home.
		run = runInNamespace(List.of("setpriv", "--reuid", "65534", "--regid", "65534", "--clear-groups",
				"--inh-caps", "+dac_read_search", "--ambient-caps", "+dac_read_search"),
				"add_site", "-host", "gamma.example.test");
		// Without write access, the run must fail with a Permission denied message and leave hosts
		// as it was.
		assertNotEquals(0, run.exitCode);
		assertThat(run.output, containsString("Permission denied."));
		assertEquals(before, Files.readString(hosts));
	}

	@Test
	public void mapWebDAV() throws Exception {
		String maps = temp.getRoot() + "/maps";
		ProgramRun run = runInNamespace(List.of(), "map_webdav", "-host", "site.example.test", "-web", "css",
				"-lib", "shared", "-bfolder", maps);
		assertEquals(run.output, 0, run.exitCode);
		String web = maps + "/site.example.test/Web/css";
		String lib = maps + "/site.example.test/Libraries/shared";
		assertTrue(new File(web).isDirectory());
		assertTrue(new File(lib).isDirectory());
		assertThat(run.output, containsString("WebDAV mapping complete."));
		assertThat(run.output, containsString(web));
		assertThat(run.output, containsString(lib));
		String fstab = Files.readString(_etc.resolve("fstab"));
		// Sites map under _files/Other Sites/<host>/Web with the space written as \040, as fstab
		// requires, while libraries map under _files/Libraries.
		assertThat(fstab, containsString("http://localhost:8080/_files/Other\\040Sites/site.example.test/Web/css "
				+ web + " davfs noauto,user 0 0\n"));
		assertThat(fstab, containsString("http://localhost:8080/_files/Libraries/shared "
				+ lib + " davfs noauto,user 0 0\n"));
	}
}
