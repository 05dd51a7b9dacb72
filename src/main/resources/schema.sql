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
    name             VARCHAR(200) NOT NULL,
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

-- ───────────── shopping ─────────────
CREATE TABLE mall_cart_item (
    id           BIGINT AUTO_INCREMENT PRIMARY KEY,
    owner        VARCHAR(100) NOT NULL,
    product_id   BIGINT NOT NULL,
    option_id    BIGINT,
    size_code    VARCHAR(20),
    card_message VARCHAR(500),
    quantity     INT NOT NULL DEFAULT 1,
    created_at   TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE mall_order (
    id               BIGINT AUTO_INCREMENT PRIMARY KEY,
    order_no         VARCHAR(40) NOT NULL UNIQUE,
    owner            VARCHAR(100) NOT NULL,
    store_id         BIGINT,
    fulfillment_type VARCHAR(20) NOT NULL DEFAULT 'DELIVERY',
    status           VARCHAR(20) NOT NULL DEFAULT 'PENDING',
    receiver_name    VARCHAR(100),
    receiver_phone   VARCHAR(40),
    address          VARCHAR(500),
    delivery_zip     VARCHAR(20),
    scheduled_date   DATE,
    slot_id          BIGINT,
    slot_label       VARCHAR(50),
    card_message     VARCHAR(500),
    memo             VARCHAR(500),
    coupon_id        BIGINT,
    total_amount     DECIMAL(12,2) NOT NULL DEFAULT 0,
    discount_amount  DECIMAL(12,2) NOT NULL DEFAULT 0,
    tax_amount       DECIMAL(12,2) NOT NULL DEFAULT 0,
    surge_amount     DECIMAL(12,2) NOT NULL DEFAULT 0,
    pay_amount       DECIMAL(12,2) NOT NULL DEFAULT 0,
    proof_photo_url  VARCHAR(500),
    pod_photo_url    VARCHAR(500),
    created_at       TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE mall_order_item (
    id           BIGINT AUTO_INCREMENT PRIMARY KEY,
    order_id     BIGINT NOT NULL,
    product_id   BIGINT NOT NULL,
    option_id    BIGINT,
    size_code    VARCHAR(20),
    product_name VARCHAR(200),
    option_label VARCHAR(200),
    unit_price   DECIMAL(12,2) NOT NULL,
    quantity     INT NOT NULL,
    line_amount  DECIMAL(12,2) NOT NULL
);

CREATE TABLE mall_payment (
    id             BIGINT AUTO_INCREMENT PRIMARY KEY,
    order_id       BIGINT NOT NULL,
    method         VARCHAR(20) NOT NULL,
    pg_tid         VARCHAR(40),
    amount         DECIMAL(12,2) NOT NULL,
    status         VARCHAR(20) NOT NULL,
    card_no_enc    VARCHAR(500),
    account_no_enc VARCHAR(500),
    vbank_no       VARCHAR(40),
    vbank_bank     VARCHAR(60),
    paid_at        TIMESTAMP,
    created_at     TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE mall_delivery (
    id          BIGINT AUTO_INCREMENT PRIMARY KEY,
    order_id    BIGINT NOT NULL,
    courier     VARCHAR(100),
    tracking_no VARCHAR(100),
    status      VARCHAR(20),
    created_at  TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    updated_at  TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE mall_tier_benefit (
    id                  BIGINT AUTO_INCREMENT PRIMARY KEY,
    tier_code           VARCHAR(20) NOT NULL UNIQUE,
    name                VARCHAR(100),
    tier_rank           INT,
    min_spend12m        DECIMAL(12,2) DEFAULT 0,
    min_orders12m       INT DEFAULT 0,
    discount_rate       DECIMAL(5,2) DEFAULT 0,
    free_ship_threshold DECIMAL(12,2),
    point_earn_rate     DECIMAL(5,2) DEFAULT 1,
    priority_slot       BOOLEAN DEFAULT FALSE,
    birthday_coupon     BOOLEAN DEFAULT FALSE,
    exclusive_events    BOOLEAN DEFAULT FALSE,
    color               VARCHAR(20),
    active              BOOLEAN NOT NULL DEFAULT TRUE,
    updated_at          TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE mall_point_ledger (
    id         BIGINT AUTO_INCREMENT PRIMARY KEY,
    owner      VARCHAR(100) NOT NULL,
    entry_type VARCHAR(20) NOT NULL,
    points     INT NOT NULL,
    order_no   VARCHAR(40),
    reason     VARCHAR(500),
    expire_at  DATE,
    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE mall_member (
    id         BIGINT AUTO_INCREMENT PRIMARY KEY,
    username   VARCHAR(100) NOT NULL UNIQUE,
    name       VARCHAR(100),
    phone      VARCHAR(40),
    email      VARCHAR(200),
    address    VARCHAR(500),
    zip        VARCHAR(20),
    tier       VARCHAR(20) DEFAULT 'BASIC',
    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE mall_subscription (
    id                 BIGINT AUTO_INCREMENT PRIMARY KEY,
    owner              VARCHAR(100) NOT NULL,
    product_id         BIGINT,
    frequency          VARCHAR(20) NOT NULL DEFAULT 'WEEKLY',
    next_delivery_date DATE,
    address            VARCHAR(500),
    status             VARCHAR(20) NOT NULL DEFAULT 'ACTIVE',
    created_at         TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE mall_cs_ticket (
    id         BIGINT AUTO_INCREMENT PRIMARY KEY,
    owner      VARCHAR(100) NOT NULL,
    subject    VARCHAR(200),
    content    VARCHAR(4000),
    sr_id      VARCHAR(100),
    ai_reply   VARCHAR(4000),
    status     VARCHAR(20) NOT NULL DEFAULT 'OPEN',
    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

-- ───────────── stores and operations ─────────────
CREATE TABLE mall_store (
    id                 BIGINT AUTO_INCREMENT PRIMARY KEY,
    code               VARCHAR(30) NOT NULL UNIQUE,
    name               VARCHAR(200) NOT NULL,
    city               VARCHAR(100),
    state              VARCHAR(20),
    timezone           VARCHAR(60) DEFAULT 'America/New_York',
    same_day_cutoff    VARCHAR(5) DEFAULT '12:00',
    lat                DECIMAL(10,6),
    lng                DECIMAL(10,6),
    delivery_radius_mi DECIMAL(6,2),
    active             BOOLEAN NOT NULL DEFAULT TRUE
);

CREATE TABLE mall_schedule_slot (
    id         BIGINT AUTO_INCREMENT PRIMARY KEY,
    store_id   BIGINT NOT NULL,
    slot_date  DATE NOT NULL,
    label      VARCHAR(50),
    start_time VARCHAR(5),
    end_time   VARCHAR(5),
    capacity   INT NOT NULL DEFAULT 10,
    booked     INT NOT NULL DEFAULT 0,
    active     BOOLEAN NOT NULL DEFAULT TRUE
);

CREATE TABLE mall_holiday (
    id               BIGINT AUTO_INCREMENT PRIMARY KEY,
    holiday_date     DATE NOT NULL,
    store_id         BIGINT,
    name             VARCHAR(100),
    blocked          BOOLEAN NOT NULL DEFAULT FALSE,
    surge_multiplier DECIMAL(4,2)
);

CREATE TABLE mall_zone (
    id        BIGINT AUTO_INCREMENT PRIMARY KEY,
    store_id  BIGINT NOT NULL,
    zip       VARCHAR(20) NOT NULL,
    radius_mi DECIMAL(6,2)
);

CREATE TABLE mall_delivery_area (
    id    BIGINT AUTO_INCREMENT PRIMARY KEY,
    zip   VARCHAR(20) NOT NULL UNIQUE,
    city  VARCHAR(100),
    state VARCHAR(20),
    lat   DECIMAL(10,6),
    lng   DECIMAL(10,6)
);

CREATE TABLE mall_inventory (
    id              BIGINT AUTO_INCREMENT PRIMARY KEY,
    sku             VARCHAR(60) NOT NULL UNIQUE,
    name            VARCHAR(200),
    on_hand         INT NOT NULL DEFAULT 0,
    reorder_level   INT NOT NULL DEFAULT 0,
    erp_sync_status VARCHAR(20),
    erp_synced_at   TIMESTAMP
);

CREATE TABLE mall_store_inventory (
    id         BIGINT AUTO_INCREMENT PRIMARY KEY,
    store_id   BIGINT NOT NULL,
    product_id BIGINT NOT NULL,
    on_hand    INT NOT NULL DEFAULT 0,
    available  BOOLEAN NOT NULL DEFAULT TRUE,
    updated_by VARCHAR(100),
    updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    UNIQUE (store_id, product_id)
);

CREATE TABLE mall_transfer (
    id            BIGINT AUTO_INCREMENT PRIMARY KEY,
    from_store_id BIGINT NOT NULL,
    to_store_id   BIGINT NOT NULL,
    product_id    BIGINT NOT NULL,
    quantity      INT NOT NULL,
    status        VARCHAR(20) NOT NULL,
    requested_by  VARCHAR(100),
    approved_by   VARCHAR(100),
    memo          VARCHAR(500),
    created_at    TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

-- ───────────── marketing events ─────────────
CREATE TABLE mall_event (
    id               BIGINT AUTO_INCREMENT PRIMARY KEY,
    code             VARCHAR(50) UNIQUE,
    title            VARCHAR(200) NOT NULL,
    description      VARCHAR(2000),
    event_type       VARCHAR(20),
    status           VARCHAR(20) NOT NULL DEFAULT 'DRAFT',
    active           BOOLEAN NOT NULL DEFAULT TRUE,
    start_date       DATE,
    end_date         DATE,
    target_tiers     VARCHAR(200),
    coupon_id        BIGINT,
    bonus_point_rate DECIMAL(5,2),
    gift_description VARCHAR(500),
    created_by       VARCHAR(100),
    created_at       TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE mall_event_banner (
    id         BIGINT AUTO_INCREMENT PRIMARY KEY,
    event_id   BIGINT NOT NULL,
    image_url  VARCHAR(500),
    headline   VARCHAR(200),
    subtext    VARCHAR(500),
    link_url   VARCHAR(500),
    sort_order INT DEFAULT 0,
    active     BOOLEAN NOT NULL DEFAULT TRUE
);

CREATE TABLE mall_event_participation (
    id         BIGINT AUTO_INCREMENT PRIMARY KEY,
    event_id   BIGINT NOT NULL,
    owner      VARCHAR(100) NOT NULL,
    coupon_id  BIGINT,
    order_no   VARCHAR(40),
    reward     VARCHAR(200),
    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
