/*
 * Hands browser routes to index.html so the client-side app can route them.
 */
package com.valdavia.mall.config;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class SpaForwardController {

  /**
   * A path with no dot forwards unless it starts with a listed prefix. /orders/12 forwards;
   * /main.js and /api/cart do not. /apiary is excluded too, because the lookahead checks only the
   * prefix.
   */
  @RequestMapping(value = {
      "/admin",
      "/admin/**",
      // 선두 segment가 백엔드/정적 경로가 아니고 확장자가 없는 요청은 SPA로 forward
      "/{path:^(?!api|actuator|ws|swagger-ui|v3|assets|img|images|static)[^.]*}",
      "/{path:^(?!api|actuator|ws|swagger-ui|v3|assets|img|images|static)[^.]*}/**"
  })
  public String forwardSpa() {
    return "forward:/index.html";
  }
}
