package com.bbn.roger.policy;

/**
 * The class path policy descriptor. The policy is a resource found through the stored class:
 * its name is resolved relative to that class's package unless it starts with '/'.
 */
public class ClassPolicyDescriptor implements PolicyDescriptor, Comparable<ClassPolicyDescriptor> {

  private final Class<?> policyClass;
  private final PolicyType policyType;

  /**
   * Constructor
   * @param policyClass The class through which the policy resource is looked up
   * @param policyType The type of policy
   */
  public ClassPolicyDescriptor(Class<?> policyClass, PolicyType policyType) {
    this.policyClass = policyClass;
    this.policyType = policyType;
  }

  @Override
  public PolicyType getPolicyType() {
    return policyType;
  }

  /**
   * Class path policies are not refreshed.
   */
  @Override
  public int getRefreshRate() {
    return 0;
  }

  /**
   * Gets the class through which the policy resource is looked up.
   * @return A class
   */
  public Class<?> getPolicyClass() {
    return policyClass;
  }

  /**
   * Orders only by the declaration order of the policy type, like the other descriptors.
   */
  @Override
  public int compareTo(ClassPolicyDescriptor descriptor) {
    return this.policyType.compareTo(descriptor.getPolicyType());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ClassPolicyDescriptor that = (ClassPolicyDescriptor) o;

    if (!policyClass.equals(that.policyClass)) return false;
    return policyType == that.policyType;
  }

  @Override
  public int hashCode() {
    int result = policyClass.hashCode();
    result = 31 * result + policyType.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return "ClassPolicyDescriptor{" +
        "policyClass=" + policyClass.getName() +
        ", policyType=" + policyType +
        '}';
  }
}
