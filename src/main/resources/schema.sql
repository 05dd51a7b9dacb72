-- Valdavia Mall schema (H2)

CREATE TABLE mall_user (
    id            BIGINT AUTO_INCREMENT PRIMARY KEY,
    username      VARCHAR(100) NOT NULL UNIQUE,
    password_hash VARCHAR(100) NOT NULL,
    role          VARCHAR(20)  NOT NULL DEFAULT 'USER',
    display_name  VARCHAR(100),
    active        BOOLEAN      NOT NULL DEFAULT TRUE,
    created_at    TIMESTAMP    DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE mall_audit_log (
    id         BIGINT AUTO_INCREMENT PRIMARY KEY,
    actor      VARCHAR(100),
    action     VARCHAR(60) NOT NULL,
    target     VARCHAR(255),
    detail     VARCHAR(1000),
    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

-- ───────────── catalogue ─────────────
CREATE TABLE mall_category (
    id         BIGINT AUTO_INCREMENT PRIMARY KEY,
    parent_id  BIGINT,
    name       VARCHAR(100) NOT NULL,
    sort_order INT DEFAULT 0
);

CREATE TABLE mall_product (
    id           BIGINT AUTO_INCREMENT PRIMARY KEY,
    category_id  BIGINT,
    name         VARCHAR(200) NOT NULL,
    description  VARCHAR(2000),
    price        DECIMAL(12,2) NOT NULL,
    thumbnail    VARCHAR(500),
    status       VARCHAR(20) NOT NULL DEFAULT 'ON_SALE',
    occasion     VARCHAR(30),
    flower_type  VARCHAR(30),
    sales_count  INT NOT NULL DEFAULT 0,
    rating       DECIMAL(3,2) NOT NULL DEFAULT 0,
    review_count INT NOT NULL DEFAULT 0,
    created_at   TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE mall_product_option (
    id           BIGINT AUTO_INCREMENT PRIMARY KEY,
    product_id   BIGINT NOT NULL,
    option_name  VARCHAR(100),
    option_value VARCHAR(100),
    extra_price  DECIMAL(12,2) DEFAULT 0,
    stock        INT,
    sku_suffix   VARCHAR(50),
    option_type  VARCHAR(30)
);

CREATE TABLE mall_product_image (
    id         BIGINT AUTO_INCREMENT PRIMARY KEY,
    product_id BIGINT NOT NULL,
    image_url  VARCHAR(500) NOT NULL,
    sort_order INT DEFAULT 0
);

CREATE TABLE mall_product_size (
    id          BIGINT AUTO_INCREMENT PRIMARY KEY,
    product_id  BIGINT NOT NULL,
    size_code   VARCHAR(20) NOT NULL,
    label       VARCHAR(100),
    extra_price DECIMAL(12,2) DEFAULT 0
);

CREATE TABLE mall_review (
    id            BIGINT AUTO_INCREMENT PRIMARY KEY,
    product_id    BIGINT NOT NULL,
    author        VARCHAR(100) NOT NULL,
    rating        INT NOT NULL,
    content       VARCHAR(2000),
    helpful_count INT NOT NULL DEFAULT 0,
    created_at    TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE mall_wishlist (
    id         BIGINT AUTO_INCREMENT PRIMARY KEY,
    owner      VARCHAR(100) NOT NULL,
    product_id BIGINT NOT NULL,
    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    UNIQUE (owner, product_id)
);

CREATE TABLE mall_coupon (
    id               BIGINT AUTO_INCREMENT PRIMARY KEY,
    code             VARCHAR(50) NOT NULL UNIQUE,
    name             VARCHAR(200),
    discount_type    VARCHAR(10) NOT NULL DEFAULT 'FIXED',
    discount_value   DECIMAL(12,2) NOT NULL DEFAULT 0,
    max_discount     DECIMAL(12,2),
    min_order_amount DECIMAL(12,2),
    valid_from       DATE,
    valid_to         DATE,
    issued_count     INT NOT NULL DEFAULT 0,
    active           BOOLEAN NOT NULL DEFAULT TRUE
);

CREATE TABLE mall_promotion (
    id          BIGINT AUTO_INCREMENT PRIMARY KEY,
    title       VARCHAR(200) NOT NULL,
    description VARCHAR(1000),
    image_url   VARCHAR(500),
    link_url    VARCHAR(500),
    sort_order  INT DEFAULT 0,
    active      BOOLEAN NOT NULL DEFAULT TRUE
);
