/*
 * Identifies a cached item by identity, suffix and project, falling back to the application's
 * client settings when no project is given. Equality and hashing both use identity, project and
 * suffix, but never the separately settable name.
 */
package com.ralrerix.android.infrastructure;

import com.google.common.base.Objects;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.Project;

public class CacheKey {
  protected String identity;
  protected String suffix;
  /**
   * Starts equal to identity but can be changed through setName without affecting equality or
   * hashing.
   */
  private String name;
  private Project project;

  CacheKey(String identity, Project project) {
    this.name = identity;
    this.identity = identity;
    // A null project is replaced by the current client settings, and stays null only when those
    // are absent too.
    if (project == null) {
      if (MstrApplication.getInstance().getClientSettings() != null) {
        this.project = MstrApplication.getInstance().getClientSettings();
      } else {
        this.project = null;
      }
    } else {
      this.project = project;
    }

    // Subclasses can set suffix to tell apart keys that share an identity and project.
    this.suffix = "";
  }

  public Project getProject() {
    return project;
  }

  String getName() {
    return name;
  }

  void setName(String name) {
    this.name = name;
  }

  public String getSuffix() {
    return suffix;
  }

  public String getIdentity() {
    return identity;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (!(obj instanceof CacheKey)) {
      return false;
    }

    CacheKey other = (CacheKey) obj;
    if (!Objects.equal(this.identity, other.identity)) {
      return false;
    }

    // A key without a project never equals one with a project, while two keys both without a
    // project can match.
    if (this.project == null && other.project != null) {
      return false;
    }

    if (this.project != null && !this.project.isSameProject(other.project)) {
      return false;
    }

    if (!Objects.equal(this.suffix, other.suffix)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Hashes the project through its encoded key and project id rather than the isSameProject test
    // that equals uses.
    return Objects.hashCode(identity, null != project ? project.getEncodedKey() : null, null != project ? project.getProjectId() : null, suffix);
  }
}
