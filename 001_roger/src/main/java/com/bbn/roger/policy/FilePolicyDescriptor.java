package com.bbn.roger.policy;

import java.nio.file.Path;

/**
 * The file based policy descriptor
 */
public class FilePolicyDescriptor implements PolicyDescriptor, Comparable<FilePolicyDescriptor>{

  private final Path path;
  private final PolicyType policyType;
  private final int refreshRate;

  /**
   * Constructor
   * @param path The policy path
   * @param policyType The type of policy
   * @param refreshRate The refresh rate
   */
  public FilePolicyDescriptor(Path path, PolicyType policyType, int refreshRate) {
    this.path = path;
    this.policyType = policyType;
    this.refreshRate = refreshRate;
  }

  @Override
  public PolicyType getPolicyType() {
    return policyType;
  }

  @Override
  public int getRefreshRate() {
    return refreshRate;
  }

  /**
   * Gets the path to the policy.
   * @return A path
   */
  public Path getPath() {
    return path;
  }

  /**
   * Orders only by the declaration order of the policy type. Descriptors with different paths but
   * the same type compare as 0, so a sorted set keeps just one of them.
   */
  @Override
  public int compareTo(FilePolicyDescriptor descriptor){
    return this.policyType.compareTo(descriptor.getPolicyType());
  }

  /**
   * Equality uses path and type only. Descriptors that differ only in refresh rate are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    FilePolicyDescriptor that = (FilePolicyDescriptor) o;

    if (!path.equals(that.path)) return false;
    return policyType == that.policyType;
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields as equals, keeping the two methods consistent.
    int result = path.hashCode();
    result = 31 * result + policyType.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return "FilePolicyDescriptor{" +
        "path=" + path +
        ", policyType=" + policyType +
        '}';
  }
}
