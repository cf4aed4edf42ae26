/*
 * Runs one of four command-line actions picked by the Command value: making a project from a
 * template repository, adding a local site to /etc/hosts with an optional iptables redirect,
 * adding WebDAV mounts to /etc/fstab, or starting and stopping a Selenium grid of Docker
 * containers. execute dispatches on _command, and each action reads its Argument values from that
 * command, printing the description and returning when the help flag is set. Shell work goes
 * through executeShellCommands, which runs a process and collects its output with readProcessOut.
 * The grid helpers share _dockerConfig, which executeTestGrid must build before any of them run.
 * Failures print a message and then throw RuntimeException.
 */
package com.brarenex.proteus.utils;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.NotFoundException;
import com.github.dockerjava.api.NotModifiedException;
import com.github.dockerjava.api.command.CreateContainerResponse;
import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.model.Container;
import com.github.dockerjava.api.model.ExposedPort;
import com.github.dockerjava.api.model.Link;
import com.github.dockerjava.api.model.Ports;
import com.github.dockerjava.core.DockerClientBuilder;
import com.github.dockerjava.core.DockerClientConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Executes the passed in command: project creation, site setup, WebDAV mapping and Selenium grid management.
 */
@SuppressWarnings("unused")
public class CommandExecutor {

    /**
     * Node containers are named with this prefix plus a number from 1 to MAX_NODE_COUNT, such as
     * "selenium-node-3".
     */
    private static final String HUB_CONTAINER_NAME = "selenium-hub";
    private static final String NODE_CONTAINER_PREFIX = "selenium-node-";
    /**
     * Alias under which each node container's link exposes the hub container.
     */
    private static final String HUB_LINK_ALIAS = "hub";
    /**
     * Upper bound on node numbers searched by getNextAvailableNodeNumber and scanned by
     * removeAllNodes.
     */
    private static final int MAX_NODE_COUNT = 20;
    /**
     * Docker daemon address that executeTestGrid puts into the shared client config.
     */
    private static final String DOCKER_URL = "http://localhost:2376";

    /**
     * Enum value whose Argument objects every action reads and, in several actions, rewrites in
     * place.
     */
    private Command _command;
    /**
     * Set only by executeTestGrid; every Docker helper builds a fresh client from it, so they must
     * not run before that assignment.
     */
    private DockerClientConfig _dockerConfig;

    public Command getCommand() {
        return _command;
    }

    /**
     * Unboxes the verbose argument, so a null or non-Boolean value throws here;
     * executeShellCommands calls this after every process it runs.
     */
    public boolean isVerbose() {
        return (Boolean) getCommand().getArg(Argument.verbose).getValue();
    }

    /**
     * Each call wraps the given command in a new executor; nothing is cached between calls.
     */
    public static CommandExecutor getExecutor(Command command) {
        return new CommandExecutor(command);
    }

    private CommandExecutor(Command command) {
        _command = command;
    }

    /**
     * Command values without a case fall through to the default branch and do nothing.
     */
    public void execute() {
        switch (_command) {
            case create_project:
                executeCreateProject();
                break;
            case add_site:
                executeAddSite();
                break;
            case map_webdav:
                executeMapWebDAV();
                break;
            case test_grid:
                executeTestGrid();
                break;
            default:
                //Do nothing.
                break;
        }
    }

    /**
     * Brings the grid up or down, or adds browser nodes to a running hub, using the up, down,
     * firefox, chrome and phantomjs arguments.
     */
    private void executeTestGrid() {
        Argument help = getCommand().getArg(Argument.helparg);
        Argument up = getCommand().getArg(Argument.up);
        Argument down = getCommand().getArg(Argument.down);
        Argument firefox = getCommand().getArg(Argument.firefox);
        Argument chrome = getCommand().getArg(Argument.chrome);
        Argument phantomjs = getCommand().getArg(Argument.phantomjs);
        Argument verbose = getCommand().getArg(Argument.verbose);

        // Built before the help check so the Docker helpers always have a config once this method
        // has started.
        _dockerConfig = DockerClientConfig.createDefaultConfigBuilder()
                .withVersion("1.16")
                .withUri(DOCKER_URL)
                .withLoggingFilter((Boolean)verbose.getValue())
                .build();

        if ((Boolean) help.getValue()) {
            System.out.println(getCommand().getDesc());
            return;
        }
        // Only a warning is printed here; execution carries on into both the up and the down
        // branches below.
        if ((Boolean)up.getValue() && (Boolean)down.getValue()) {
            System.out.println("Both up (-up) and down (-down) flags are on command.\n" +
                    "Please execute command with only one or the other.");
        }
        // The hub is looked up again after startGridHub, because that method returns nothing and
        // the running check needs a fresh Container from the daemon.
        if ((Boolean)up.getValue()) {
            if (isDockerContainerRunning(getDockerContainer(HUB_CONTAINER_NAME))) {
                System.out.println("Grid is already running.  Container id: " + getDockerContainer(HUB_CONTAINER_NAME).getId());
            } else {
                startGridHub();
                // Kept so the hub's log can still be printed if the running check fails.
                Container hubContainer = getDockerContainer(HUB_CONTAINER_NAME);
                if (isDockerContainerRunning(getDockerContainer(HUB_CONTAINER_NAME))) {
                    System.out.println("Hub Container started!");
                } else {
                    System.out.println("Hub container was unable to start. Log: \n" + getContainerLog(hubContainer));
                }
            }
        }
        // Nodes are destroyed before the hub is stopped; the hub is only stopped, not removed, so
        // startGridHub restarts that same container next time.
        if ((Boolean)down.getValue()) {
            if (!isDockerContainerRunning(getDockerContainer(HUB_CONTAINER_NAME))) {
                System.out.println("Grid is not running. Unable to stop a container that isn't started!");
            } else {
                removeAllNodes();
                stopDockerContainer(getDockerContainer(HUB_CONTAINER_NAME));
                System.out.println("Grid is now down!");
            }
        } else {
            if (!isDockerContainerRunning(getDockerContainer(HUB_CONTAINER_NAME))) {
                System.out.println("Hub is not running.  Cannot link nodes to hub without a running hub.  " +
                        "Please re-execute test_grid command with the -up flag");
            } else {
                // Counts come from the argument text; text that is not a number throws
                // NumberFormatException.
                int firefoxNodes = Integer.parseInt(firefox.getValue().toString());
                int chromeNodes = Integer.parseInt(chrome.getValue().toString());
                int phantomjsNodes = Integer.parseInt(phantomjs.getValue().toString());

                // With no counts given, two nodes of each browser are started. If any node exists
                // (the next free number is above 1), all nodes are removed first. For example,
                // with nodes 1 to 3 present the next free number is 4, so they are removed and the
                // six new nodes take numbers 1 to 6.
                if (firefoxNodes == 0 && chromeNodes == 0 && phantomjsNodes == 0) {
                    firefoxNodes = 2;
                    chromeNodes = 2;
                    phantomjsNodes = 2;
                    if (getNextAvailableNodeNumber() > 1) {
                        removeAllNodes();
                    }
                }
                // Each startGridNode call picks the lowest free number itself, so from an empty
                // grid Firefox gets nodes 1 and 2, Chrome 3 and 4, and PhantomJS 5 and 6.
                for (int i = 1; i <= firefoxNodes; i ++) {
                    startGridNode(Browser.FIREFOX);
                }
                for (int i = 1; i <= chromeNodes; i ++) {
                    startGridNode(Browser.CHROME);
                }
                for (int i = 1; i <= phantomjsNodes; i ++) {
                    startGridNode(Browser.PHANTOMJS);
                }
                System.out.println("Grid up!   Access console on web browser with http://localhost:4444/grid/console.");
            }
        }
    }

    /**
     * A null container means no container has that name, running or stopped, and reads as not
     * running; otherwise the daemon is asked for the live state.
     */
    private boolean isDockerContainerRunning(Container container) {
        return container != null && inspectDockerContainer(container).getState().isRunning();
    }

    /**
     * Returns the lowest number from 1 to 20 with no container of that name in any state, or 0
     * when all twenty exist. For example, with nodes 1 and 2 present it returns 3. Each check
     * lists every container again.
     */
    private int getNextAvailableNodeNumber() {
        for (int i = 1; i <= MAX_NODE_COUNT; i++) {
            String containerName = NODE_CONTAINER_PREFIX + i;
            if (getDockerContainer(containerName) == null) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Docker reports names with a leading "/", which is removed before the case-insensitive
     * compare. withShowAll includes stopped containers, and the first match wins.
     */
    private Container getDockerContainer(String name) {
        Container result = null;
        DockerClient docker = DockerClientBuilder.getInstance(_dockerConfig).build();
        List<Container> containers = docker.listContainersCmd().withShowAll(true).exec();
        for (Container container : containers) {
            for (String cName : container.getNames()) {
                if (cName.toLowerCase().replace("/", "").equalsIgnoreCase(name.toLowerCase())) {
                    result = container;
                    break;
                }
            }
            if (result != null) { break; }
        }
        return result;
    }

    private InspectContainerResponse inspectDockerContainer(Container container) {
        DockerClient docker = DockerClientBuilder.getInstance(_dockerConfig).build();
        return docker.inspectContainerCmd(container.getId()).exec();
    }

    /**
     * Reads stdout and stderr into a string in the platform default charset. If copying fails, a
     * message is printed and whatever was read so far is returned.
     */
    private String getContainerLog(Container container) {
        DockerClient docker = DockerClientBuilder.getInstance(_dockerConfig).build();
        InputStream stream = docker.logContainerCmd(container.getId()).withStdOut().withStdErr().exec();
        StringWriter writer = new StringWriter();
        try {
            IOUtils.copy(stream, writer, Charset.defaultCharset());
        } catch (IOException e) {
            System.out.println("Unable to retrieve Container logs.");
        }
        return writer.toString();
    }

    /**
     * Publishes container port 4444 on host port 4444. An existing container of the hub name is
     * restarted rather than created again, because a second container cannot take the same name.
     * The port bindings are given on the start call in both branches.
     */
    private void startGridHub() {
        DockerClient docker = DockerClientBuilder.getInstance(_dockerConfig).build();
        ExposedPort hubPort = ExposedPort.tcp(4444);
        Ports portBindings = new Ports();
        portBindings.bind(hubPort, Ports.Binding(4444));
        Container hubContainer;
        if ((hubContainer = getDockerContainer(HUB_CONTAINER_NAME)) == null) {
            CreateContainerResponse container = docker.createContainerCmd("selenium/hub:2.44.0")
                    .withExposedPorts(hubPort)
                    .withName(HUB_CONTAINER_NAME).exec();
            docker.startContainerCmd(container.getId()).withPortBindings(portBindings).exec();
        } else {
            docker.startContainerCmd(hubContainer.getId()).withPortBindings(portBindings).exec();
        }
    }

    /**
     * Creates and starts one node container of the given browser under the next free node number,
     * linked to the hub.
     */
    private void startGridNode(Browser browser) {
        int nodeNumber;
        if ((nodeNumber = getNextAvailableNodeNumber()) > 0) {
            String nodeName = NODE_CONTAINER_PREFIX + nodeNumber;
            String nodeImage = "selenium/node-" + browser.getValue() + ":2.44.0";
            CreateContainerResponse container;
            DockerClient docker = DockerClientBuilder.getInstance(_dockerConfig).build();
            try {
                // A NotFoundException on create is treated as a missing image: the image is pulled
                // and creation is tried once more.
                container = docker.createContainerCmd(nodeImage).withName(nodeName).exec();
            } catch (NotFoundException ex) {
                try {
                    // Draining the pull response stream waits until the pull ends before the
                    // retry. If the pull fails, the retry below can throw again.
                    IOUtils.consume(docker.pullImageCmd(nodeImage).exec());
                } catch (IOException e) {
                    System.out.println("Unable to pull image: " + nodeImage + ".");
                }
                container = docker.createContainerCmd(nodeImage).withName(nodeName).exec();
            }
            // The link lets the node reach the hub container through the "hub" alias.
            docker.startContainerCmd(container.getId()).withLinks(new Link(HUB_CONTAINER_NAME, HUB_LINK_ALIAS)).exec();
            if (isDockerContainerRunning(getDockerContainer(nodeName))) {
                System.out.println("Grid Node container started!  Name: " + nodeName + ". Browser: " + browser.getValue() + '.');
            } else {
                System.out.println("Grid Node container was unable to start.  Log: \n" +
                        getContainerLog(getDockerContainer(nodeName)));
                // Removing the failed container frees its name, so the next
                // getNextAvailableNodeNumber can hand that number out again.
                destroyDockerContainer(getDockerContainer(nodeName));
            }
        } else {
            // Reached when getNextAvailableNodeNumber returns 0, meaning all twenty node names are
            // in use.
            System.out.println("All Grid Nodes are taken.  " +
                    "If you wish to bring up more nodes, you may do so manually with the docker CLI.");
        }
    }

    private void removeAllNodes() {
        // Takes the node count as one less than the first free number, or all 20 when none is
        // free. For example, with nodes 1 to 4 present the first free number is 5, so nodes 1 to 4
        // are destroyed. Each lookup lists the containers again.
        int nodeCount = getNextAvailableNodeNumber() > 0 ? getNextAvailableNodeNumber() - 1 : MAX_NODE_COUNT;
        for (int i = 1; i <= nodeCount; i++) {
            String nodeName = NODE_CONTAINER_PREFIX + i;
            Container node;
            if ((node = getDockerContainer(nodeName)) != null) {
                destroyDockerContainer(node);
            }
        }
    }

    private void stopDockerContainer(Container container) {
        DockerClient docker = DockerClientBuilder.getInstance(_dockerConfig).build();
        try {
            // The daemon answers a stop on an already stopped container with NotModifiedException,
            // which is reported here instead of thrown.
            docker.stopContainerCmd(container.getId()).exec();
            System.out.println("Container stopped! Name: " + Arrays.toString(container.getNames()));
        } catch (NotModifiedException ex) {
            System.out.println("Container was already stopped.  ID: " + container.getId());
        }
    }

    /**
     * Docker refuses to remove a running container unless forced, so a running one is stopped
     * first. The printed names come from the Container snapshot passed in.
     */
    private void destroyDockerContainer(Container container) {
        if (isDockerContainerRunning(container)) {
            stopDockerContainer(container);
        }
        DockerClient docker = DockerClientBuilder.getInstance(_dockerConfig).build();
        docker.removeContainerCmd(container.getId()).exec();
        System.out.println("Container removed! Name: " + Arrays.toString(container.getNames()));
    }

    /**
     * Builds a new project folder from the template repository, renaming the com.example package
     * and example-app module to the given project name.
     */
    private void executeCreateProject() {
        final String baseProjectURL = "https://git.example/sample-org/proteus-examples.git";
        Argument help = getCommand().getArg(Argument.helparg);
        Argument name = getCommand().getArg(Argument.projectname);
        Argument baseFolder = getCommand().getArg(Argument.basefolder);

        if ((Boolean) help.getValue()) {
            System.out.println(getCommand().getDesc());
            return;
        }
        // Trailing slashes are stripped so the join has a single separator; for example, base
        // "/home/u/projects/" and name "acme/" become "/home/u/projects/acme". The baseFolder
        // argument now holds the project folder for every later step.
        baseFolder.setValue(StringUtils.stripEnd(baseFolder.getValue().toString(), "/"));
        name.setValue(StringUtils.stripEnd(name.getValue().toString(), "/"));
        baseFolder.setValue(baseFolder.getValue().toString() + "/" + name.getValue().toString());
        // list() gives null when the path exists but is not a readable directory, so an existing
        // file there is rejected too. A missing path or an empty folder passes.
        String[] existingFiles = new File(baseFolder.getValue().toString()).list();
        if (new File(baseFolder.getValue().toString()).exists() && (existingFiles == null || existingFiles.length > 0)) {
            String message = "Folder: " + baseFolder.getValue() + " already exists and is not empty." +
                    "  Please rerun with another project name or base folder.";
            System.out.println(message);
            throw new RuntimeException(message);
        }
        // Only a warning is printed if git cannot be confirmed; the clone below still runs.
        checkForGit();
        System.out.println("Pulling down base project into " + baseFolder.getValue() + "...");
        executeShellCommands("/bin/bash", "-c", "git clone " + baseProjectURL + " " + baseFolder.getValue());
        //fix the folder structure to follow com.{basepackage}.  Move from com.example to com.{basepackage}.
        System.out.println("Making necessary changes and setting project name to " + name.getValue() + "...");
        // The template keeps its app in an example-app subfolder. Its contents, hidden files
        // included through dotglob, are staged in temp and then moved up into the project root.
        executeShellCommands("/bin/bash", "-c", "mkdir -p " + baseFolder.getValue() + "/temp");
        executeShellCommands("/bin/bash", "-c", "shopt -s dotglob && mv " + baseFolder.getValue() + "/example-app/* " +
                baseFolder.getValue().toString() + "/temp/ && shopt -u dotglob");
        executeShellCommands("/bin/bash", "-c", "rmdir " + baseFolder.getValue() + "/example-app");
        executeShellCommands("/bin/bash", "-c", "shopt -s dotglob && mv " + baseFolder.getValue() + "/temp/* " +
                baseFolder.getValue() + "/ && shopt -u dotglob");
        // Removes the example-app files at the project root and the template's example sources, so
        // only the scaffolding is renamed.
        executeShellCommands("/bin/bash", "-c", "rm " + baseFolder.getValue() + "/example-app.*");
        executeShellCommands("/bin/bash", "-c", "rm " + baseFolder.getValue() +
                "/src/main/java/com/example/app/config/automation/*");
        executeShellCommands("/bin/bash", "-c", "rm " + baseFolder.getValue() +
                "/src/main/java/com/example/app/model/*");
        executeShellCommands("/bin/bash", "-c", "rm " + baseFolder.getValue() +
                "/src/main/java/com/example/app/ui/*");
        executeShellCommands("/bin/bash", "-c", "rm " + baseFolder.getValue() +
                "/src/main/java/com/example/app/Example*");
        executeShellCommands("/bin/bash", "-c", "rm " + baseFolder.getValue() +
                "/src/test/java/com/example/app/Example*");
        // New com/<name> folders receive the contents of com/example, so a project named "acme"
        // ends up with the package com.acme.app. The name is used as given as a package segment.
        executeShellCommands("/bin/bash", "-c", "mkdir -p " + baseFolder.getValue() +
                "/src/main/java/com/" + name.getValue());
        executeShellCommands("/bin/bash", "-c", "mkdir -p " + baseFolder.getValue() +
                "/src/test/java/com/" + name.getValue());
        executeShellCommands("/bin/bash", "-c", "mv " + baseFolder.getValue() + "/src/main/java/com/example/* " +
                baseFolder.getValue() + "/src/main/java/com/" + name.getValue());
        executeShellCommands("/bin/bash", "-c", "rmdir " + baseFolder.getValue() + "/src/main/java/com/example");
        executeShellCommands("/bin/bash", "-c", "mv " + baseFolder.getValue() + "/src/test/java/com/example/* " +
                baseFolder.getValue() + "/src/test/java/com/" + name.getValue());
        executeShellCommands("/bin/bash", "-c", "rmdir " + baseFolder.getValue() + "/src/test/java/com/example");
        // Each replaceStringInFile call throws if its file is missing, so every file named in
        // these steps must exist in the cloned template.
        replaceStringInFile(baseFolder.getValue() +
                "/src/main/java/com/" + name.getValue() + "/app/package-info.java",
                "com.example.app", "com." + name.getValue() + ".app");
        replaceStringInFile(baseFolder.getValue() + "/build.gradle",
                "com.example.app", "com." + name.getValue() + ".app");
        replaceStringInFile(baseFolder.getValue() +
                "/src/main/java/com/" + name.getValue() + "/app/config/AspectWeavingTest.java",
                "com.example.app", "com." + name.getValue() + ".app");
        replaceStringInFile(baseFolder.getValue() +
                "/src/main/java/com/" + name.getValue() + "/app/config/MyAppConfig.java",
                "com.example.app", "com." + name.getValue() + ".app");
        // MyAppConfig holds the package in slash form as well, so that form is replaced
        // separately.
        replaceStringInFile(baseFolder.getValue() +
                        "/src/main/java/com/" + name.getValue() + "/app/config/MyAppConfig.java",
                "com/example/app", "com/" + name.getValue() + "/app");
        executeShellCommands("/bin/bash", "-c", "mkdir -p " + baseFolder.getValue() +
                "/src/main/resources/com/" + name.getValue());
        executeShellCommands("/bin/bash", "-c", "mv " + baseFolder.getValue() +
                "/src/main/resources/com/example/* " + baseFolder.getValue() +
                "/src/main/resources/com/" + name.getValue());
        executeShellCommands("/bin/bash", "-c", "rmdir " + baseFolder.getValue() +
                "/src/main/resources/com/example");
        // Each IDE run configuration gets the new package and the new module name in place of
        // example-app.
        replaceStringInFile(baseFolder.getValue() + "/.idea/runConfigurations/App_with_LTW.xml",
                "com.example.app", "com." + name.getValue() + ".app");
        replaceStringInFile(baseFolder.getValue() + "/.idea/runConfigurations/App_with_LTW.xml",
                "<module name=\"example-app\" />", "<module name=\"" + name.getValue() + "\" />");
        replaceStringInFile(baseFolder.getValue() + "/.idea/runConfigurations/App_with_CTW.xml",
                "com.example.app", "com." + name.getValue() + ".app");
        replaceStringInFile(baseFolder.getValue() + "/.idea/runConfigurations/App_with_CTW.xml",
                "<module name=\"example-app\" />", "<module name=\"" + name.getValue() + "\" />");
        replaceStringInFile(baseFolder.getValue() + "/.idea/runConfigurations/AutomationServlet_with_LTW.xml",
                "com.example.app", "com." + name.getValue() + ".app");
        replaceStringInFile(baseFolder.getValue() + "/.idea/runConfigurations/AutomationServlet_with_LTW.xml",
                "<module name=\"example-app\" />", "<module name=\"" + name.getValue() + "\" />");
        replaceStringInFile(baseFolder.getValue() + "/.idea/runConfigurations/Jetty_CTW.xml",
                "com.example.app", "com." + name.getValue() + ".app");
        replaceStringInFile(baseFolder.getValue() + "/.idea/runConfigurations/Jetty_CTW.xml",
                "<module name=\"example-app\" />", "<module name=\"" + name.getValue() + "\" />");
        replaceStringInFile(baseFolder.getValue() + "/.idea/runConfigurations/Proteus_Shell_LTW.xml",
                "com.example.app", "com." + name.getValue() + ".app");
        replaceStringInFile(baseFolder.getValue() + "/.idea/runConfigurations/Proteus_Shell_LTW.xml",
                "<module name=\"example-app\" />", "<module name=\"" + name.getValue() + "\" />");
        replaceStringInFile(baseFolder.getValue() + "/.idea/runConfigurations/Tomcat_CTW.xml",
                "com.example.app", "com." + name.getValue() + ".app");
        replaceStringInFile(baseFolder.getValue() + "/.idea/runConfigurations/Tomcat_CTW.xml",
                "<module name=\"example-app\" />", "<module name=\"" + name.getValue() + "\" />");
        executeShellCommands("/bin/bash", "-c", "rm " + baseFolder.getValue() + "/.idea/artifacts/*");
        // The Git mapping line that points at the parent folder is replaced with an empty string,
        // which leaves a blank line in vcs.xml.
        replaceStringInFile(baseFolder.getValue() + "/.idea/vcs.xml",
                "<mapping directory=\"$PROJECT_DIR$/..\" vcs=\"Git\" />", "");
        replaceStringInFile(baseFolder.getValue() + "/gradle.properties",
                "com.example", "com." + name.getValue());
        // The trailing dot limits the match to names under the com.example package.
        replaceStringInFile(baseFolder.getValue() + "/src/main/resources/META-INF/aop.xml",
                "com.example.", "com." + name.getValue() + ".");
        System.out.println("Creating new git repository...");
        // The template's history is deleted before git init, so the new repository starts with one
        // commit of the renamed files.
        executeShellCommands("/bin/bash", "-c", "rm -r -f " + baseFolder.getValue() + "/.git");
        executeShellCommands("/bin/bash", "-c", "cd " + baseFolder.getValue() + " && git init");
        executeShellCommands("/bin/bash", "-c", "cd " + baseFolder.getValue() + " && git add --all");
        executeShellCommands("/bin/bash", "-c", "cd " + baseFolder.getValue() +
                " && git commit -m 'Created new project: " + name.getValue() + "'");
        // Under sudo the new files are owned by root, so they are handed to the invoking user that
        // getUser reports.
        if (isRoot()) {
            String user = getUser();
            executeShellCommands("/bin/bash", "-c", "chown -R " + user + " " + baseFolder.getValue());
        }
        System.out.println("Project created!  Base directory can be located at: " + baseFolder.getValue() + ".");
    }

    /**
     * Appends a hostname and loopback IP to /etc/hosts and, unless noforward is set, redirects
     * port 80 traffic for that IP to port 8080.
     */
    private void executeAddSite() {
        Argument help = getCommand().getArg(Argument.helparg);
        Argument host = getCommand().getArg(Argument.hostname);
        Argument ip = getCommand().getArg(Argument.ip);
        Argument noForward = getCommand().getArg(Argument.noforward);

        if ((Boolean) help.getValue()) {
            System.out.println(getCommand().getDesc());
            return;
        }
        // Root is checked first because both the hosts file edit and the iptables calls need it.
        checkRoot();
        String fileContents = getFileContents("/etc/hosts");
        if (fileContents.contains(ip.getValue().toString())) {
            //replace the ip with an available IP address.
            int ip_ending = 111;
            while(fileContents.contains(ip.getValue().toString())) {
                ip.setValue("127.1.1." + ip_ending);
                ip_ending++;
            }
        }
        // Also a substring match and case-insensitive, so "site.local" is rejected when
        // "mysite.local" is already listed.
        if (fileContents.toLowerCase().contains(host.getValue().toString().toLowerCase())) {
            String message = "Host: " + host.getValue().toString().toLowerCase() + " is already listed within hosts file." +
                    "  Please rerun with a more unique site url.";
            System.out.println(message);
            throw new RuntimeException(message);
        }
        executeShellCommands("/bin/bash", "-c", "echo " + ip.getValue().toString() + " " + host.getValue().toString()
                .toLowerCase() + " >> " + "/etc/hosts");
        if (!(Boolean)noForward.getValue()) {
            // The NAT OUTPUT rule rewrites locally made port 80 connections to this IP onto port
            // 8080. The rules are then saved to /etc/iptables.conf and loaded back from it.
            executeShellCommands("/bin/bash", "-c", "iptables -t nat -A OUTPUT -d " + ip.getValue().toString() +
                    " -p tcp --dport 80 -j REDIRECT --to-port 8080");
            executeShellCommands("/bin/bash", "-c", "iptables-save > /etc/iptables.conf");
            executeShellCommands("/bin/bash", "-c", "iptables-restore < /etc/iptables.conf");
        }
        System.out.println("Site added.  Hostname: " + host.getValue().toString().toLowerCase() + "; IP: " + ip.getValue().toString());
    }

    /**
     * Adds fstab entries that map a remote site's Web and Libraries WebDAV folders onto local
     * folders under baseFolder/hostname.
     */
    private void executeMapWebDAV() {
        Argument help = getCommand().getArg(Argument.helparg);
        Argument web = getCommand().getArg(Argument.webfolder);
        Argument lib = getCommand().getArg(Argument.libfolder);
        Argument baseFolder = getCommand().getArg(Argument.basefolder);
        Argument baseHost = getCommand().getArg(Argument.basehost);
        Argument host = getCommand().getArg(Argument.hostname);

        if ((Boolean)help.getValue()) {
            System.out.println(getCommand().getDesc());
            return;
        }
        checkRoot();
        // Trailing slashes are stripped so the path joins below have single separators.
        web.setValue(StringUtils.stripEnd(web.getValue().toString(), "/"));
        lib.setValue(StringUtils.stripEnd(lib.getValue().toString(), "/"));
        baseFolder.setValue(StringUtils.stripEnd(baseFolder.getValue().toString(), "/"));
        baseHost.setValue(StringUtils.stripEnd(baseHost.getValue().toString(), "/"));
        host.setValue(StringUtils.stripEnd(host.getValue().toString(), "/"));
        // Any value other than "web" (in any case) is placed under Web/; for example, "site1"
        // becomes "Web/site1" while "WEB" stays as it is. Libraries follows the same rule.
        if (!web.getValue().toString().toLowerCase().equals("web")) {
            web.setValue("Web/" + web.getValue().toString());
        }
        if (!lib.getValue().toString().toLowerCase().equals("libraries")) {
            lib.setValue("Libraries/" + lib.getValue().toString());
        }
        if (!baseHost.getValue().toString().toLowerCase().contains("http://")) {
            baseHost.setValue("http://" + baseHost.getValue().toString());
        }
        String hostWebPath = baseHost.getValue().toString() +
                "/_files/Other\\040Sites/" +
                host.getValue().toString() + "/" +
                web.getValue().toString();
        String hostLibPath = baseHost.getValue().toString() +
                "/_files/" + lib.getValue().toString();
        String localWebPath = baseFolder.getValue().toString() + "/" +
                host.getValue().toString() + "/" +
                web.getValue().toString();
        String localLibPath = baseFolder.getValue().toString() + "/" +
                host.getValue().toString() + "/" +
                lib.getValue().toString();
        // Local mount points are created before the fstab entries that refer to them.
        executeShellCommands("/bin/bash", "-c", "mkdir -p " + localWebPath);
        executeShellCommands("/bin/bash", "-c", "mkdir -p " + localLibPath);
        map_webdav(hostWebPath, localWebPath);
        map_webdav(hostLibPath, localLibPath);
        String message = "WebDAV mapping complete.\n" +
                "Local Web folder location: " + localWebPath + ";\n" +
                "Local Libraries folder location: " + localLibPath + ";\n" +
                "Navigate to parent directory and type 'mount <folder>' to mount.\n" +
                "Use the 'umount <folder>' command to unmount.";
        System.out.println(message);
    }

    private void checkRoot() {
        if (!isRoot()) {
            String message = "Permission denied.  Please re-run this Command with root privileges (sudo).";
            System.out.println(message);
            throw new RuntimeException(message);
        }
    }

    private boolean isRoot() {
        // readProcessOut trims the whoami output, so an exact compare with "root" works.
        String user = executeShellCommands("whoami");
        return user.equals("root");
    }

    private String getUser() {
        if (isRoot()) {
            // Under sudo, SUDO_USER holds the name of the user who invoked sudo rather than root.
            return executeShellCommands("/bin/bash", "-c", "echo $SUDO_USER");
        } else {
            return executeShellCommands("whoami");
        }
    }

    private void checkForGit() {
        // Only stdout is returned, so when git cannot be run the output lacks "git version" and
        // the warning is printed.
        String git = executeShellCommands("/bin/bash", "-c", "git --version");
        if (!git.contains("git version")) {
            String message = "Could not verify that Git is installed.  If you have not installed Git yet, you can do so by running:\n" +
                    "\t'sudo apt-get install git'\n" +
                    "Command will continue, in case git is actually installed.";
            System.out.println(message);
        }
    }

    private String getFileContents(String path) {
        try {
            // The \Z delimiter makes the whole file a single token, so next() returns its full
            // contents.
            return new Scanner(new File(path)).useDelimiter("\\Z").next();
        } catch (IOException e) {
            String message = "Unable to read contents of: " + path + ".";
            System.out.println(message + " This Command will not function correctly without root.  Exiting...");
            throw new RuntimeException(message);
        }
    }

    /**
     * Reads the stream to its end and returns the text trimmed. Every line after the first is
     * prefixed with three tabs so multi-line output lines up under the log prefix; for example,
     * "a\nb\n" becomes "a\n\t\t\tb". The stream is closed afterwards.
     */
    private String readProcessOut(Process p, InputStream stream) {
        try {
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(stream));
            String s = null;
            StringBuilder sb = new StringBuilder();
            int counter = 0;
            while ((s = stdInput.readLine()) != null) {
                if (counter > 0) {
                    sb.append("\t\t\t");
                }
                sb.append(s + "\n");
                counter ++;
            }
            stdInput.close();
            stream.close();
            return sb.toString().trim();
        } catch (IOException e) {
            String message = "Unable to read process output.";
            System.out.println(message + "  Please contact an administrator.");
            throw new RuntimeException(message);
        }
    }

    private String executeShellCommands(String... commands) {
        try {
            // The array form passes each element as its own argument, so "bash -c" receives the
            // whole command string as one script.
            Process commandProc = Runtime.getRuntime().exec(commands);
            // Stdout is read to its end before stderr, and the exit code is never checked. Only
            // stdout is returned; stderr is just logged when verbose.
            String commandOutput = readProcessOut(commandProc, commandProc.getInputStream());
            String commandError = readProcessOut(commandProc, commandProc.getErrorStream());
            if (isVerbose()) {
                if (!commandOutput.isEmpty()) {
                    System.out.println("\t--Log {INFO}: " + commandOutput);
                }
                if (!commandError.isEmpty()) {
                    System.out.println("\t--Log {WARN}: " + commandError);
                }
            }
            return commandOutput;
        } catch (IOException e) {
            String message = "Unable to execute command.";
            System.out.println(message + "  This Command will not function correctly.  Exiting...");
            throw new RuntimeException(message);
        }
    }

    private void map_webdav(String remote, String local) {
        // Appends an fstab line of type davfs with noauto and user options, so the share is not
        // mounted at boot and an ordinary user can mount it, as the final message in
        // executeMapWebDAV explains.
        executeShellCommands("/bin/bash", "-c", "echo '" + remote + " " + local + " davfs noauto,user 0 0' >> /etc/fstab");
    }

    /**
     * Searches a file for a string, replacing it with a different string.
     * NOTE: Do not use on binaries, as the replacement could damage the file.
     * @param filePath - The path to the file.
     * @param stringToFind - The string to replace.
     * @param newString - The new string.
     */
    private void replaceStringInFile(String filePath, String stringToFind, String newString) {
        // Copies the file line by line into a sibling ".tmp" file, replacing every literal match
        // (String.replace, not a regex), then deletes the original and renames the copy onto its
        // path.
        File file = new File(filePath);
        File file2 = new File(filePath + ".tmp");

        try {
            // createNewFile returns false without error when the file already exists; the
            // FileOutputStream below truncates it in either case.
            file2.createNewFile();
        } catch (IOException e) {
            String message = "Unable to create file: " + file2.getPath() + ". Exiting...";
            System.out.println(message);
            throw new RuntimeException(message);
        }

        // Try-with-resources closes the writer before the delete and rename below, so the copy is
        // fully flushed by then.
        try (FileInputStream fis = new FileInputStream(file); BufferedReader buff = new BufferedReader(new InputStreamReader(fis)); FileOutputStream fos = new FileOutputStream(file2); PrintWriter writer = new PrintWriter(fos);) {
            //read the file line by line.
            String line;
            while ((line = buff.readLine()) != null) {
                line = line.replace(stringToFind, newString);
                // readLine drops line endings and println writes the platform separator, so the
                // rewritten file always ends with a newline.
                writer.println(line);
            }
        } catch (FileNotFoundException e) {
            String message = "File: " + filePath + " could not be found.  Exiting...";
            System.out.println(message);
            throw new RuntimeException(message);
        } catch (IOException e) {
            String message = "Error writing to stream for file: " + filePath + ".  Exiting...";
            System.out.println(message);
            throw new RuntimeException(message);
        }
        file.delete();
        file2.renameTo(file);
    }
}
