/*
 * Plain Lombok data holder for a login account: username, password hash, role and active flag.
 */
package com.valdavia.mall.auth;

import lombok.Data;

@Data
public class MallUser {
    private Long id;
    private String username;
    private String passwordHash;
    private String role;
    private String displayName;
    private boolean active;
}
