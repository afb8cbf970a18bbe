package com.meldavik.cia.client;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the ordered Core host list and rewrites the internalApiHost line of the CoreGateway config
 * to match it.
 */
class HostListManager
{
  static final String HOST_CONFIG_KEY = "internalApiHost";
  /**
   * Matches the whole line, allowing leading spaces and spaces around "=", so other keys that
   * merely contain the name stay untouched.
   */
  private static final Pattern HOST_LINE_PATTERN = Pattern.compile(String.format("\\s*%s\\s*=.*", HOST_CONFIG_KEY));
  private static final Logger LOG = LoggerFactory.getLogger(HostListManager.class);
  private final CopyOnWriteArrayList<String> hosts;
  private final Path coreGatewayConfigPath;

  /**
   * Constructor.
   *
   * @param hosts list of seed Core servers
   * @param coreGatewayConfigPath path of CoreGateway config file
   */
  HostListManager(final List<String> hosts, final Path coreGatewayConfigPath)
  {
    // The hosts List implementation is concurrency safe, and provides a method to determine if elements are 'absent' from
    // the List.
    this.hosts = Lists.newCopyOnWriteArrayList(checkNotNull(hosts));
    this.coreGatewayConfigPath = checkNotNull(coreGatewayConfigPath);
  }

  /**
   * Will merge unique hosts from given list with current host list, as well as removing current entries that are no longer
   * present in the given list.
   *
   * @param updatedHosts new host list
   *
   * @return true if host list changed and CoreGateway config successfully updated, false otherwise
   */
  boolean mergeHosts(final List<String> updatedHosts)
  {
    // Add before retain: new hosts go to the tail and existing ones keep their order, e.g. [a,b,c]
    // merged with [c,d] gives [c,d].
    final int numElementsAdded = hosts.addAllAbsent(updatedHosts);
    // An empty update would clear every host; callers must not pass one.
    final boolean anyElementsRemoved = hosts.retainAll(updatedHosts);
    final boolean listChanged = numElementsAdded > 0 || anyElementsRemoved;
    LOG.debug("Managed host list changed: {}", listChanged);
    if (listChanged)
    {
      final boolean configFileUpdated = updateConfigFile();
      return configFileUpdated;
    }
    return false;
  }

  boolean resetHosts(final List<String> hosts)
  {
    this.hosts.clear();
    this.hosts.addAll(hosts);
    final boolean configFileUpdated = updateConfigFile();
    return configFileUpdated;
  }

  /**
   * Unknown hosts are not added; only a host already listed is moved to index 0 and written out.
   */
  boolean promoteHostToHead(final String host)
  {
    final boolean hostRemoved = hosts.remove(host);
    if (hostRemoved)
    {
      // If the host was actually removed from the list, then we add it back to the head (it is not simply absent).
      hosts.add(0, host);
      final boolean configFileUpdated = updateConfigFile();
      return configFileUpdated;
    }
    return false;
  }

  /**
   * Update CoreGateway config file based on ordering of managed host list.
   *
   * @return true if successfully updated, false otherwise
   */
  synchronized boolean updateConfigFile()
  {
    try
    {
      // Writing to a temp file and moving it over the config means a failed write leaves the old
      // file whole.
      final Path tempConfigPath = Files.createTempFile("coreGateway", ".cfg");
      // Use a Writer for more efficient file I/O.
      try (final BufferedWriter writer = Files.newBufferedWriter(tempConfigPath, StandardCharsets.UTF_8))
      {
        for (final String configLine : Files.readAllLines(coreGatewayConfigPath, StandardCharsets.UTF_8))
        {
          final Matcher matcher = HOST_LINE_PATTERN.matcher(configLine);
          if (matcher.matches())
          {
            // Every matching line gets the same joined list, so duplicate key lines stay
            // duplicated.
            final String updatedHostsEntry = Joiner.on(",").skipNulls().join(hosts);
            writer.append(HOST_CONFIG_KEY).append(" = ").append(updatedHostsEntry);
          }
          else
          {
            writer.append(configLine);
          }
          writer.newLine();
        }
      }
      // If the move fails the temp file is left behind and false is returned.
      Files.move(tempConfigPath, coreGatewayConfigPath, StandardCopyOption.REPLACE_EXISTING);
    }
    catch (final IOException ioex)
    {
      LOG.warn("Caught IOException while trying to update the CoreGateway config file", ioex);
      return false;
    }
    LOG.debug("CoreGateway config updated successfully.");
    return true;
  }

  List<String> getHosts()
  {
    // Returns the live list; callers see later changes and can modify it.
    return hosts;
  }
}
