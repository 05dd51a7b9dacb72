/*
 * MyBatis mapper for inquiry tickets. The @Param names are the placeholders that the SQL mapping
 * binds, and setSr, setAiReply and updateStatus each update the ticket found by id.
 */
package com.valdavia.mall.cs.mapper;

import com.valdavia.mall.cs.MallCsTicket;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface CsMapper {
    List<MallCsTicket> findByOwner(@Param("owner") String owner);
    List<MallCsTicket> findAll(@Param("status") String status);
    MallCsTicket findById(@Param("id") Long id);
    int insert(MallCsTicket t);
    int setSr(@Param("id") Long id, @Param("srId") String srId);
    int setAiReply(@Param("id") Long id, @Param("aiReply") String aiReply);
    int updateStatus(@Param("id") Long id, @Param("status") String status);
}
