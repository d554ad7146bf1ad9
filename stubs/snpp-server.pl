#!/usr/bin/perl
# Stands in for an SNPP paging gateway (RFC 1861): Debian's Net::SNPP::Server (libnet-snpp-perl)
# on 127.0.0.1, accepting LOGI and CALL. Each page sent is appended to the record file as
# "pager<TAB>message" (message newlines as "|"). Usage: snpp-server.pl PORT RECORDFILE (0 = any port;
# the port is printed on the first line).
use strict;
use warnings;
use Socket;
use IO::Handle;
use Net::SNPP::Server;

my ($port, $record) = @ARGV;
my $server = Net::SNPP::Server->new(Port => $port, BindTo => '127.0.0.1');
$server->callback('write_log', sub { });
$server->callback('validate_pager_id', sub { $_[0] =~ /^\d{7,}$/ ? $_[0] : undef });
$server->callback('process_page', sub {
  my ($pager, $page) = @_;
  (my $text = $page->{mess}) =~ s/\n$//;
  $text =~ s/\n/|/g;
  open(my $out, '>>', $record) or return 0;
  print $out "$pager->[0]\t$text\n";
  close($out);
  return 1;
});
$server->custom_command('LOGI', sub { (defined $_[0] ? "250 Login Accepted" : "550 Login Needs An Id"), 1 });
$server->custom_command('CALL', sub { "250 Caller Id Accepted", 1 });
my ($bound) = sockaddr_in(getsockname($server->socket()));
STDOUT->autoflush(1);
print "$bound\n";
while (my $client = $server->client()) {
  $server->handle_client($client);
  close($client);
}
